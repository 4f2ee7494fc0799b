/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.transaction;

import java.util.EventObject;

import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.TimeoutEvent;

import org.stack.sip.core.SipProvider;
import org.stack.sip.message.SipMessage;

/**
 * A non-INVITE client transaction (retransmissions and timeout by JAIN-SIP).
 */
public final class ClientTransaction implements SipProvider.Handler
{
	private SipProvider provider;
	private SipMessage request;
	private TransactionListener listener;
	private int timeout;
	private javax.sip.ClientTransaction transaction;
	private boolean terminated = false;

	/**
	 * @param timeout milliseconds without a final response before onTransTimeout
	 */
	public ClientTransaction(SipProvider provider, SipMessage request, TransactionListener listener, int timeout)
	{
		this.provider = provider;
		this.request = request;
		this.listener = listener;
		this.timeout = timeout;
	}

	public void start()
	{
		try {
			transaction = provider.newTransaction(request, this);
			// Timer F is 64 * T1
			transaction.setRetransmitTimer(timeout / 64);
			transaction.sendRequest();
		} catch (SipException e) {
			e.printStackTrace();
			listener.onTransTimeout(this);
		}
	}

	/** Stops the transaction; its listener hears nothing more. */
	public void terminate()
	{
		terminated = true;
		try {
			if (transaction != null) {
				transaction.terminate();
			}
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	public SipMessage getRequest()
	{
		return request;
	}

	public String getMethod()
	{
		return request.getMethod();
	}

	public void process(EventObject event)
	{
		if (terminated) {
			return;
		}
		if (event instanceof TimeoutEvent) {
			listener.onTransTimeout(this);
			return;
		}
		SipMessage response = new SipMessage(((ResponseEvent) event).getResponse());
		int code = response.getStatusLine().getCode();
		if (code < 200) {
			listener.onTransProvisionalResponse(this, response);
		} else if (code < 300) {
			listener.onTransResponse(this, response);
		} else {
			listener.onTransFailureResponse(this, response);
		}
	}
}
