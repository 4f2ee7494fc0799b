/*
 * Drives TLV logon and logoff for the configured user and reports the outcome to a
 * RegistrationListener. sendRegister moves a small integer state and sends a logon message.
 * onResponse sets the state from the return code. On success it also stores the server's SSRC, RTP
 * and RTCP ports and version in the shared SessionConfig.
 */
package org.evdatix.tlv.agent;

import org.wellador.util.RegistrationListener;
import org.wellador.util.SessionConfig;
import org.wellador.util.SipLog;
import org.evdatix.tlv.TlvListener;
import org.evdatix.tlv.TlvMessage;
import org.evdatix.tlv.TlvProvider;
import org.stack.sip.address.NameAddress;

/**
 * Register message handler.
 * 
 */
public final class RegisterHandler implements TlvListener {
	final static private String logTag = "TlvRegisterAgent";
	final private TlvProvider sender;
	final private SessionConfig sessionInfo;
	private RegistrationListener listener;

	private int state;
	private TlvMessage request;

	private NameAddress fromAddress, contactAddress;
	private int expires;

	/**
	 * Construct register handler.
	 * 
	 * @param sender
	 * @param config
	 * @param listener
	 */
	public RegisterHandler(final TlvProvider sender,
			final SessionConfig config, RegistrationListener listener) {
		this.sender = sender;
		this.sessionInfo = config;
		this.listener = listener;

		fromAddress = new NameAddress(config.identityUri);
		contactAddress = new NameAddress(config.contactAddress);

		// The credentials are set once here; each sendRegister changes only expire before
		// rebuilding.
		request = new TlvMessage();
		request.userName = config.userName;
		request.sipUri = config.identityUri;
		request.password = config.authPassword;
	}

	@Override
	public final void onClosed() {
		if (listener != null) {
			listener.onError("Network error");
		}
	}

	/**
	 * Send register.
	 * 
	 * @param expire
	 * 
	 */
	public final void sendRegister(final int expire) {
		if (expire > 0) {
			// A positive expiry is accepted from states 0, 1 and 3 and moves to 2. Zero or a
			// negative value is accepted from 0 and 3 and moves to 4. Any other state drops the
			// call.
			if (state == 1 || state == 3 || state == 0) {
				expires = expire;
				state = 2;
			} else {
				return;
			}
		} else if (state == 3 || state == 0) {
			expires = 0;
			state = 4;
		} else {
			return;
		}

		// Cast to short: 3600 stays 3600, while 40000 wraps to -25536.
		request.expire = (short)expire;
		
		if (request.buildLogon()) {
			sender.sendRequest(request, this);
		}
		SipLog.info(logTag, "Send REGISTER");
	}

	@Override
	public final void onResponse(final TlvMessage response) {
		if (response.returnCode > 200) {
			// Registration failed.
			if (listener != null) {
				listener.onError(Integer.toString(response.returnCode));
			}
			// A code above 200 sets state 1; anything else sets 3, even when the reply answers a
			// logoff.
			state = 1;
		} else {
			if (listener != null) {
				listener.onPublishSuccess();
			}

			sessionInfo.ssrc = response.ssrc;
			// Masked to read the port as unsigned, so -1 becomes 65535.
			sessionInfo.serverRtpPort = response.rtpPort & 0xffff;
			sessionInfo.serverRtcpPort = response.rtcpPort & 0xffff;
			sessionInfo.serverVersion = response.version;

			SipLog.info(
					logTag,
					"REG SUCCESS. ssrc:" + response.ssrc + ",rtp:"
							+ response.rtpPort + ",rtcp:" + response.rtcpPort
							+ ",version:" + response.version);

			state = 3;
		}
	}

	@Override
	public final void onRequest(TlvMessage request) {
	}
}
