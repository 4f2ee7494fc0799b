/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

/**
 * Accept header field.
 */
public final class AcceptHeader extends Header
{
	public AcceptHeader(String mediaType)
	{
		super("Accept", mediaType);
	}
}
