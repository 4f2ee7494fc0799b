/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

/**
 * Proxy-Authenticate header field (a Digest challenge).
 */
public final class ProxyAuthenticateHeader extends WwwAuthenticateHeader
{
	public ProxyAuthenticateHeader(javax.sip.header.Header header)
	{
		super(header);
	}
}
