/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

import org.stack.sip.core.SipProvider;

/**
 * Supported header field.
 */
public final class SupportedHeader extends Header
{
	public SupportedHeader(String optionTags)
	{
		super(create(optionTags));
	}

	private static javax.sip.header.Header create(String optionTags)
	{
		try {
			return SipProvider.headerFactory.createSupportedHeader(optionTags);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
