/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

/**
 * Accept-Contact header field (RFC 3841), "*" and its feature parameters.
 */
public final class AcceptContactHeader extends Header
{
	public AcceptContactHeader()
	{
		super("Accept-Contact", "*");
	}

	@Override
	public void setParameter(String name, String value)
	{
		header = create("Accept-Contact", getValue() + ";" + name + (value != null ? "=" + value : ""));
	}
}
