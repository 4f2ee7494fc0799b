/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

/**
 * Event header field.
 */
public final class EventHeader extends Header
{
	public EventHeader(String event)
	{
		super("Event", event);
	}
}
