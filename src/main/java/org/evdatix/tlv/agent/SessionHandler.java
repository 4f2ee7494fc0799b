package org.evdatix.tlv.agent;

import java.util.HashMap;
import java.util.Map;

import org.evdatix.tlv.TlvListener;
import org.evdatix.tlv.TlvMessage;
import org.evdatix.tlv.TlvProvider;
import org.dalvinix.core.call.CallListenerAdapter;
import org.dalvinix.core.call.SessionCallback;
import org.stack.sip.address.NameAddress;
import org.stack.sip.message.SipMessage;

/**
 * Session handler.
 * 
 */
public final class SessionHandler implements SessionCallback, TlvListener {
	// Sessions keyed by group URL, shared by all handlers.
	private static Map sessions;

	private TlvProvider sender;
	private CallListenerAdapter listener;
	private TlvMessage request;

	static {
		sessions = new HashMap();
	}

	/**
	 * @param sender
	 * @param listener
	 * 
	 */
	public SessionHandler(final TlvProvider sender,
			final CallListenerAdapter listener) {
		this.sender = sender;
		this.listener = listener;
	}

	@Override
	public final void onClosed() {
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalvinix.core.call.SessionCallback#accept(java.lang.String)
	 */
	@Override
	public final void accept(String body) {
		if (request != null) {
			// Answers 200 and stores this handler under the group URL so later invites and BYEs
			// for the group find it.
			if (request.buildInviteResponse((short)200)) {
				sender.sendRequest(request, null);
				sessions.put(request.groupUrl, this);
			}
		}
	}

	/**
	 * Invite a private session.
	 * 
	 * @param req
	 * 
	 */
	@Override
	public final void call(SipMessage req) {
		// Expects a TlvMessage; any other SipMessage type throws ClassCastException.
		request = (TlvMessage)req;
		sender.sendRequest(request, this);
		
	}

	@Override
	public final void onResponse(final TlvMessage response) {
		if (response.isInviteMessage()) {
			if (response.returnCode > 200) {
				// Invite failed.
				if (listener != null) {
					listener.onCallRefused(this, " ");
				}
			} 
			else {
				// Trying a session.
				if (listener != null) {
					// The group URL and SSRC from the response are kept, and the session stored,
					// only when a listener exists.
					listener.onCallAccepted(this);
					request.groupUrl = response.groupUrl;
					request.ssrc = response.ssrc;
					sessions.put(request.groupUrl, this);
				}
			}
		}
		else if (response.isByeMessage()) {
			// BYE responses need no further handling.
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalvinix.core.call.SessionCallback#listen()
	 */
	@Override
	public final void listen() {
		// Listen for incoming session messages.
		sender.registerHandler(2, this);
		// Handler ids 2 and 3 route session requests here.
		sender.registerHandler(3, this);
	}

	/**
	 * As callee.
	 * 
	 * @param message
	 */
	@Override
	public final void onRequest(final TlvMessage message) {
		// Each incoming message replaces request, so accept, busy and hangup act on the latest
		// one.
		request = message;
		if (message.isInviteMessage()) {
			if (listener != null && sessions.containsKey(request.groupUrl)) {
				// A known group reuses its stored handler and passes no address.
				listener.onCallIncoming((SessionCallback) sessions.get(request.groupUrl), null);
			} else if (listener != null) {
				// a new session: this listening handler takes it, as accept() stores it
				listener.onCallIncoming(this, new NameAddress(request.groupUrl));
			}
		}
		else if (message.isByeMessage()) {
			// The BYE is answered before the listener hears of it. The map entry is removed only
			// when a listener exists.
			if (message.buildByeResponse()) {
				sender.send(message);
			}
			if (listener != null) {
				if (sessions.containsKey(request.groupUrl)) {
					listener.onCallClosing((SessionCallback) sessions.get(request.groupUrl));
				}
				sessions.remove(request.groupUrl);
			}
		}
	}

	/**
	 * Send session busy message.
	 */
	@Override
	public final void busy() {
		if (request != null) {
			// busy and refuse both answer 486.
			if (request.buildInviteResponse((short)486)) {
				sender.sendRequest(request, null);
			}
		}
	}

	/**
	 * Send BYE and drop the session.
	 */
	@Override
	public final void hangup() {
		if (request != null && request.buildBye()) {
			sender.sendRequest(request, this);
			// The session leaves the map only if the BYE was built.
			sessions.remove(request.groupUrl);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalvinix.core.call.SessionCallback#refuse()
	 */
	@Override
	public final void refuse() {
		if (request != null) {
			if (request.buildInviteResponse((short)486)) {
				sender.sendRequest(request, null);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalvinix.core.call.SessionCallback#cancel()
	 */
	@Override
	public final void cancel() {
	}
	
	public final int getSsrc(){
		// Valid only after call or an incoming request has set request.
		return request.ssrc;
	}
}
