/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.subscribe;

import org.stack.sip.message.SipMessage;

/**
 * Hears a subscription: the NOTIFY bodies and the final responses to SUBSCRIBE.
 */
public interface SubscriberListener
{
	void onNotify(String body);

	void onResponse(SipMessage response);
}
