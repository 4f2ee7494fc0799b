/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

/**
 * WWW-Authenticate header field (a Digest challenge).
 */
public class WwwAuthenticateHeader extends Header
{
	public WwwAuthenticateHeader(javax.sip.header.Header header)
	{
		super(header);
	}

	public final String getRealm()
	{
		return getParameter("realm");
	}

	public final String getQop()
	{
		return getParameter("qop");
	}
}
