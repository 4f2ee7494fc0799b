/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.dalvinix.core.call;

import java.util.EventObject;

import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionState;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.dalvinix.core.dialog.SipDialog;
import org.stack.sip.address.NameAddress;
import org.stack.sip.core.SipProvider;
import org.stack.sip.message.SipMessage;

/**
 * An INVITE call, as caller or callee (JAIN-SIP keeps its dialog).
 */
public final class SipSession implements SessionCallback, SipProvider.Handler
{
	private SipProvider provider;
	private String contact;
	private CallListenerAdapter listener;
	private javax.sip.ClientTransaction invite;
	private ServerTransaction incoming;
	private Dialog dialog;
	private String remoteSdp;
	private boolean cancelled = false;
	private String tag = SipProvider.pickTag();

	/**
	 * @param contact the Contact of the answers to incoming calls
	 */
	public SipSession(SipProvider provider, String from, String contact, String user, String realm, String password, 
			CallListenerAdapter listener)
	{
		this.provider = provider;
		this.contact = contact;
		this.listener = listener;
	}

	/** The dialog, null before one exists. */
	public SipDialog getDialog()
	{
		return dialog == null ? null : new SipDialog(provider, dialog);
	}

	/** The SDP of the other side (of its INVITE or of its 2xx). */
	public String getRemoteSdp()
	{
		return remoteSdp;
	}

	public void call(SipMessage request)
	{
		provider.register(request.getCallIdHeader().getValue(), this);
		try {
			invite = provider.newTransaction(request, this);
			dialog = invite.getDialog();
			invite.sendRequest();
		} catch (SipException e) {
			e.printStackTrace();
			listener.onCallRefused(this, e.getMessage());
		}
	}

	public void listen()
	{
		provider.listen(this);
	}

	public void accept(String sdp)
	{
		answer(Response.OK, sdp);
	}

	public void busy()
	{
		answer(Response.BUSY_HERE, null);
	}

	public void refuse()
	{
		answer(Response.DECLINE, null);
	}

	public void hangup()
	{
		if ((dialog != null) && (dialog.getState() == DialogState.CONFIRMED)) {
			bye();
		} else if (incoming != null) {
			refuse();
		} else {
			cancel();
		}
	}

	public void cancel()
	{
		if ((invite != null) && 
			((invite.getState() == TransactionState.CALLING) || (invite.getState() == TransactionState.PROCEEDING))) {
			cancelled = true;
			try {
				provider.newTransaction(new SipMessage(invite.createCancel()), null).sendRequest();
			} catch (SipException e) {
				e.printStackTrace();
			}
		}
	}

	private void bye()
	{
		try {
			dialog.sendRequest(provider.newTransaction(new SipMessage(dialog.createRequest(Request.BYE)), this));
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	private void answer(int code, String sdp)
	{
		try {
			Response response = SipProvider.messageFactory.createResponse(code, incoming.getRequest());
			((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
			if (sdp != null) {
				response.setHeader(SipProvider.headerFactory.createContactHeader(new NameAddress(contact).getJainAddress()));
				response.setContent(sdp, SipProvider.headerFactory.createContentTypeHeader("application", "sdp"));
			}
			incoming.sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void process(EventObject event)
	{
		if (event instanceof RequestEvent) {
			received((RequestEvent) event);
		} else if (event instanceof ResponseEvent) {
			answered((ResponseEvent) event);
		} else if (((TimeoutEvent) event).getClientTransaction() == invite) {
			listener.onCallTimeout(this);
		}
	}

	private void received(RequestEvent event)
	{
		Request request = event.getRequest();
		if (request.getMethod().equals(Request.ACK)) {
			listener.onCallConfirmed(this);
		} else if (request.getMethod().equals(Request.INVITE)) {
			try {
				incoming = provider.getServerTransaction(event);
			} catch (SipException e) {
				e.printStackTrace();
				return;
			}
			dialog = incoming.getDialog();
			remoteSdp = new SipMessage(request).getBody();
			listener.onCallIncoming(this, new NameAddress(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress()));
		} else {
			provider.respond(event, Response.OK);
			if (request.getMethod().equals(Request.CANCEL)) {
				answer(Response.REQUEST_TERMINATED, null);
				listener.onCallCanceling(this);
			} else if (request.getMethod().equals(Request.BYE)) {
				listener.onCallClosing(this);
			}
		}
	}

	private void answered(ResponseEvent event)
	{
		Response response = event.getResponse();
		int code = response.getStatusCode();
		if (event.getClientTransaction() != invite) {
			// the final response to our BYE
			if (code >= 200) {
				listener.onCallClosed(this);
			}
		} else if (code == Response.RINGING) {
			listener.onCallRinging(this);
		} else if ((code >= 200) && (code < 300)) {
			try {
				dialog = event.getDialog();
				dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			remoteSdp = new SipMessage(response).getBody();
			if (cancelled) {
				bye();
			} else {
				listener.onCallAccepted(this);
			}
		} else if (code >= 300) {
			if (cancelled) {
				listener.onCallCancel(this, new SipMessage(response));
			} else {
				listener.onCallRefused(this, response.getReasonPhrase());
			}
		}
	}
}
