/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.dalvinix.core.dialog;

import javax.sip.Dialog;
import javax.sip.SipException;

import org.stack.sip.address.NameAddress;
import org.stack.sip.core.SipProvider;
import org.stack.sip.message.SipMessage;

/**
 * A SIP dialog (of a call).
 */
public final class SipDialog
{
	private SipProvider provider;
	private Dialog dialog;

	public SipDialog(SipProvider provider, Dialog dialog)
	{
		this.provider = provider;
		this.dialog = dialog;
	}

	/** A new request in the dialog. */
	public SipMessage createRequest(String method)
	{
		try {
			return new SipMessage(dialog.createRequest(method));
		} catch (SipException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a request made by createRequest; its response is not reported. */
	public void send(SipMessage request)
	{
		try {
			dialog.sendRequest(provider.newTransaction(request, null));
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	public NameAddress getRemoteAddress()
	{
		return new NameAddress(dialog.getRemoteParty());
	}
}
