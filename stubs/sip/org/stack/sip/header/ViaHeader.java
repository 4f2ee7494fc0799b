/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

/**
 * Via header field.
 */
public final class ViaHeader extends Header
{
	public ViaHeader(javax.sip.header.Header header)
	{
		super(header);
	}
}
