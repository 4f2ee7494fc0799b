/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.dalvinix.core.call;

import org.stack.sip.message.SipMessage;

/**
 * Handle of a call.
 */
public interface SessionCallback
{
	/** Answers the incoming call (200 with the SDP). */
	void accept(String sdp);

	/** Places the call with the INVITE given. */
	void call(SipMessage invite);

	/** Takes the next incoming call. */
	void listen();

	/** Answers the incoming call 486 Busy Here. */
	void busy();

	/** Declines the incoming call. */
	void refuse();

	/** Ends the call whatever its state. */
	void hangup();

	/** Cancels the outgoing call not yet answered. */
	void cancel();
}
