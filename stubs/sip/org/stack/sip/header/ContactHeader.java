/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

import org.stack.sip.core.SipProvider;

/**
 * Contact header field.
 */
public final class ContactHeader extends Header
{
	/** Contact: * */
	public ContactHeader()
	{
		super(SipProvider.headerFactory.createContactHeader());
	}

	public ContactHeader(Header header)
	{
		super(header.header);
	}
}
