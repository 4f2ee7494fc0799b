/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

import org.stack.sip.core.SipProvider;

/**
 * Proxy-Authorization header field (Digest credentials).
 */
public final class ProxyAuthorizationHeader extends AuthorizationHeader
{
	public ProxyAuthorizationHeader(String scheme)
	{
		super(create(scheme));
	}

	private static javax.sip.header.Header create(String scheme)
	{
		try {
			return SipProvider.headerFactory.createProxyAuthorizationHeader(scheme);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
