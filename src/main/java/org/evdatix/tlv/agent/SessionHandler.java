package org.evdatix.tlv.agent;

import java.util.HashMap;
import java.util.Map;

import org.evdatix.tlv.TlvListener;
import org.evdatix.tlv.TlvMessage;
import org.evdatix.tlv.TlvProvider;
import org.ptt.core.buffer.PacketBuffer;
import org.ptt.core.message.TlvRequest;
import org.ptt.core.session.SessionCallback;
import org.ptt.core.session.SessionListener;

/**
 * Session handler.
 * 
 */
public final class SessionHandler implements SessionCallback, TlvListener {
	// Sessions keyed by group URL, shared by all handlers.
	private static Map sessions;

	private TlvProvider sender;
	private SessionListener listener;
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
			final SessionListener listener) {
		this.sender = sender;
		this.listener = listener;
	}

	@Override
	public final void onClosed() {
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ptt.core.session.SessionCallback#onReply(java.lang.String)
	 */
	@Override
	public final void onReply(String body) {
		if (request != null) {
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
	public final void invite(TlvRequest req) {
		request = (TlvMessage)req;
		sender.sendRequest(request, this);
		
	}

	@Override
	public final void onResponse(final TlvMessage response) {
		if (response.isInviteMessage()) {
			if (response.returnCode > 200) {
				// Invite failed.
				if (listener != null) {
					listener.onSessionFailed(this, " ");
				}
			} 
			else {
				// Trying a session.
				if (listener != null) {
					listener.onSessionStarted(this);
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
	 * @see org.ptt.core.session.SessionCallback#start()
	 */
	@Override
	public final void start() {
		// Listen for incoming session messages.
		sender.registerHandler(2, this);
		sender.registerHandler(3, this);
	}

	/**
	 * As callee.
	 * 
	 * @param message
	 */
	@Override
	public final void onRequest(final TlvMessage message) {
		request = message;
		if (message.isInviteMessage()) {
			if (listener != null && sessions.containsKey(request.groupUrl)) {
				listener.onIncomingSession((SessionCallback) sessions.get(request.groupUrl), (PacketBuffer) null);
			} 
		}
		else if (message.isByeMessage()) {
			message.buildByeResponse();
			if (listener != null) {
				if (sessions.containsKey(request.groupUrl)) {
					listener.onSessionClosed((SessionCallback) sessions.get(request.groupUrl));
				}
				sessions.remove(request.groupUrl);
			}
		}
	}

	/**
	 * Send session busy message.
	 */
	@Override
	public final void onBusy() {
		if (request != null) {
			if (request.buildInviteResponse((short)486)) {
				sender.sendRequest(request, null);
			}
		}
	}

	/**
	 * Send BYE and drop the session.
	 */
	@Override
	public final void onCancelled() {
		if (request != null && request.buildBye()) {
			sender.sendRequest(request, this);
			sessions.remove(request.groupUrl);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ptt.core.session.SessionCallback#onRejected()
	 */
	@Override
	public final void onRejected() {
		if (request != null) {
			if (request.buildInviteResponse((short)486)) {
				sender.sendRequest(request, null);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ptt.core.session.SessionCallback#onCompleted()
	 */
	@Override
	public final void onCompleted() {
	}
	
	public final int getSsrc(){
		return request.ssrc;
	}
}
