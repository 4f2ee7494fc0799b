/*
 * Publishes and subscribes presence for the configured identity, and turns the server's code-67
 * notify requests into presence maps. sendPublish sends a publish and then a subscribe, both from
 * the same request object. Each notify's contacts become number-to-"open" or "closed" entries in a
 * GroupsListing handed to the ResponseListener. The notify is then acknowledged with the response
 * built into it.
 */
package org.evdatix.tlv.agent;

import java.util.Iterator;
import java.util.List;

import orange.poc.client.android.domain.ContactModel;

import org.wellador.presence.ResponseListener;
import org.presence.model.GroupsListing;
import org.wellador.util.SessionConfig;
import org.wellador.util.SipLog;
import org.evdatix.tlv.TlvListener;
import org.evdatix.tlv.TlvMessage;
import org.evdatix.tlv.TlvProvider;

/**
 * Presence agent.
 *
 */
public final class PresenceAgent implements TlvListener {
	private static String logTag = "TlvPSProvider";
	private TlvProvider sender;
	private SessionConfig sessionInfo;
	private ResponseListener presenceListener;
    private TlvMessage request;
    /**
     * Set by the first successful publish response and never cleared; it only changes the log text
     * in sendPublish.
     */
    private boolean published = false;

	public PresenceAgent(final TlvProvider sender, final SessionConfig config, ResponseListener listener) {
		this.sender = sender;
		this.sessionInfo = config;
		this.presenceListener = listener;
		request = new TlvMessage();
		sender.registerHandler(67, this); // notify requests
	}
    
	@Override
	public final void onClosed() {
	}	

	@Override
	public final void onResponse(final TlvMessage response) {
		if (response.isPublishResponse()) {
			if (response.returnCode > 200) {
				SipLog.info(logTag, "PS Publish on failed: " + response.returnCode);
			}
			else {
				published = true;
				SipLog.info(logTag, "PS Publish on success");
			}
		}
		else if (response.isSubscribeResponse()) {
			if (response.returnCode > 200) {
				SipLog.info(logTag, "PS Subscribe failed: " + response.returnCode);
			}
			else {
				SipLog.info(logTag, "PS Subscribe success");
			}
		}
		else {
			// SHOULDN'T REACH HERE.
			SipLog.errorNoThrowable(logTag, "Get unknown resp");
		}
	}
	
	/**
	 * Send publish and subscribe.
	 */
	public final void sendPublish() {
		if (request.buildPublish(sessionInfo.identityUri)) {
			sender.sendRequest(request, this);
		}

		// The publish is built and sent first, and only then is the same request object rebuilt as
		// a subscribe to the user's own identity.
		if (request.buildSubscribe(sessionInfo.identityUri, sessionInfo.identityUri)) {
			sender.sendRequest(request, this);
		}
		
		if (!published) {
			SipLog.info(logTag, "Send PS Publish on");
		}
		else {
			SipLog.info(logTag, "Send PS Publish on hb");
		}
	}

	/**
	 * Respond to server.
	 * 
	 */
	@Override
	public final void onRequest(final TlvMessage request) {
		SipLog.debug(logTag, "<<RECEIVER NOFIFY MESSAGE>>");
		// Requests that are not notify requests get neither a callback nor a response.
		if (request.isNotifyRequest()) {
			GroupsListing result = null;
			List<ContactModel> contacts = request.contacts; 
			
			if (contacts != null) {
				result = new GroupsListing();
				Iterator<ContactModel> it = contacts.iterator();
				
				ContactModel model;
				while (it.hasNext()) {
					model = it.next();
					SipLog.debug(logTag, model.number + "   " + model.type);
					// Contact type 2 maps to "open"; every other type maps to "closed".
					result.getPresenceMap().put(model.number, model.type == 2 ? "open" : "closed");
				}
			}
            
			//send group data
			if (result != null) {
				// A notify without a contact list never reaches the listener, but it is still
				// acknowledged.
				presenceListener.onGroups(result);
			}
			
			if (request.buildResponse()) {
				sender.send(request);
			}
		}
	}
}
