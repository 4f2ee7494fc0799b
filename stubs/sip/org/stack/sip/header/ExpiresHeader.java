/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

/**
 * Expires header field.
 */
public final class ExpiresHeader extends Header
{
	public ExpiresHeader(String seconds)
	{
		super("Expires", seconds);
	}

	public ExpiresHeader(int seconds)
	{
		super("Expires", String.valueOf(seconds));
	}

	public ExpiresHeader(javax.sip.header.Header header)
	{
		super(header);
	}

	public int getDeltaSeconds()
	{
		return ((javax.sip.header.ExpiresHeader) header).getExpires();
	}
}
