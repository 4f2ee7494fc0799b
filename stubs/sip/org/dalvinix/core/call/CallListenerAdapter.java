/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.dalvinix.core.call;

import org.stack.sip.address.NameAddress;
import org.stack.sip.message.SipMessage;

/**
 * Hears the progress of calls; each method does nothing unless overridden.
 */
public abstract class CallListenerAdapter
{
	/** 180 Ringing to our INVITE. */
	public void onCallRinging(SessionCallback call)
	{
	}

	/** A final failure response to our INVITE. */
	public void onCallRefused(SessionCallback call, String reason)
	{
	}

	/** An incoming INVITE. */
	public void onCallIncoming(SessionCallback call, NameAddress caller)
	{
	}

	/** The final response that ends our cancelled INVITE. */
	public void onCallCancel(SessionCallback call, SipMessage response)
	{
	}

	/** 2xx to our INVITE (ACK sent). */
	public void onCallAccepted(SessionCallback call)
	{
	}

	/** ACK to our 2xx. */
	public void onCallConfirmed(SessionCallback call)
	{
	}

	/** No final response to our INVITE. */
	public void onCallTimeout(SessionCallback call)
	{
	}

	/** The caller cancelled the incoming INVITE. */
	public void onCallCanceling(SessionCallback call)
	{
	}

	/** The other side sent BYE. */
	public void onCallClosing(SessionCallback call)
	{
	}

	/** The final response to our BYE. */
	public void onCallClosed(SessionCallback call)
	{
	}
}
