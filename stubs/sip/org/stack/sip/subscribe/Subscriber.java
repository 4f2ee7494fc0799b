/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.subscribe;

import java.util.EventObject;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;

import org.stack.sip.core.SipProvider;
import org.stack.sip.message.SipMessage;

/**
 * Sends SUBSCRIBE requests and answers the NOTIFYs of their subscriptions.
 */
public final class Subscriber implements SipProvider.Handler
{
	private SipProvider provider;
	private SubscriberListener listener;

	/**
	 * @param event the event package; the requests sent carry their own Event header
	 */
	public Subscriber(SipProvider provider, String event, SubscriberListener listener)
	{
		this.provider = provider;
		this.listener = listener;
	}

	public void send(SipMessage subscribe)
	{
		provider.register(subscribe.getCallIdHeader().getValue(), this);
		try {
			provider.newTransaction(subscribe, this).sendRequest();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/** NOTIFYs that come later are refused. */
	public void stop()
	{
		provider.unregister(this);
	}

	public void process(EventObject event)
	{
		if (event instanceof RequestEvent) {
			provider.respond((RequestEvent) event, 200);
			listener.onNotify(new SipMessage(((RequestEvent) event).getRequest()).getBody());
		} else if (event instanceof ResponseEvent) {
			SipMessage response = new SipMessage(((ResponseEvent) event).getResponse());
			if (response.getStatusLine().getCode() >= 200) {
				listener.onResponse(response);
			}
		}
	}
}
