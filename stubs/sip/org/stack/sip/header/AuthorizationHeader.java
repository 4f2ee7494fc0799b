/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

import org.stack.sip.core.SipProvider;

/**
 * Authorization header field (Digest credentials).
 */
public class AuthorizationHeader extends Header
{
	public AuthorizationHeader(String scheme)
	{
		super(create(scheme));
	}

	AuthorizationHeader(javax.sip.header.Header header)
	{
		super(header);
	}

	private static javax.sip.header.Header create(String scheme)
	{
		try {
			return SipProvider.headerFactory.createAuthorizationHeader(scheme);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public final void setUsername(String userName)
	{
		setParameter("username", userName);
	}

	public final void setRealm(String realm)
	{
		setParameter("realm", realm);
	}

	public final void setNonce(String nonce)
	{
		setParameter("nonce", nonce);
	}

	public final void setUri(String uri)
	{
		setParameter("uri", uri);
	}

	/** Sets qop (none if null); qop=auth also takes a nonce count and a client nonce. */
	public final void setQop(String qop)
	{
		if (qop != null) {
			setParameter("qop", qop);
			setParameter("nc", "00000001");
			setParameter("cnonce", SipProvider.pickTag());
		}
	}

	public final void setResponse(String response)
	{
		setParameter("response", response);
	}
}
