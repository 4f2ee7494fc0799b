/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.transaction;

import org.stack.sip.message.SipMessage;

/**
 * Hears the outcome of a client transaction.
 */
public interface TransactionListener
{
	void onTransTimeout(ClientTransaction transaction);

	void onTransFailureResponse(ClientTransaction transaction, SipMessage response);

	void onTransProvisionalResponse(ClientTransaction transaction, SipMessage response);

	void onTransResponse(ClientTransaction transaction, SipMessage response);
}
