/*
 * Keeps the client's contact list in step with the server over TLV messages. requestContactList
 * sends a get-all request, and the server pushes lists as code-34 requests. onRequest turns each
 * push into listener calls, ends it with onListEnd, and acknowledges it by building the response
 * into the received message and sending that back. onResponse only logs results.
 */
package org.evdatix.tlv.agent;

import java.util.Vector;

import org.wellador.util.SessionConfig;
import org.wellador.util.SipLog;
import org.evdatix.tlv.ContactEntry;
import org.evdatix.tlv.TlvListener;
import org.evdatix.tlv.TlvMessage;
import org.evdatix.tlv.TlvProvider;

/**
 * Contact list client.
 * 
 */
public class ContactListAgent implements TlvListener {
	private static String logTag = ContactListAgent.class.getName();
	private TlvProvider sender;
	private ContactListListener listener;
	private SessionConfig sessionInfo;

	private boolean contactsPending; // Has pending contact request.
	private boolean groupsPending; // Has pending group request.

	private TlvMessage request;

	public ContactListAgent(final TlvProvider sender, final SessionConfig config, ContactListListener listener) {
		this.sender = sender;
		this.sessionInfo = config;
		this.listener = listener;
		request = new TlvMessage();
		sender.registerHandler(34, this); // push list requests
	}
	
	/**
	 * Returns everything after the first "sip:", trimmed, so "sip: 1001" gives "1001". Strings
	 * without the prefix come back unchanged and untrimmed.
	 */
	private static String stripSipPrefix(String sipUri) {
		// If "sip:" prefix appears in the string, we must strip it out.
		String res = sipUri;
		int pos = res.indexOf("sip:");
		if (pos >= 0) {
			res = sipUri.substring(pos+4).trim();
		}
		return res;
	}

	@Override
	public final void onClosed() {
	}
	
	@Override
	public final void onResponse(final TlvMessage response) {
		if (response.isGetAllResponse()) {
			// Any code above 200 counts as failure; 200 and below count as success.
			if (response.returnCode > 200) {
				// Get all operation failed.
				SipLog.info(logTag, "LMS get all failed: " + response.returnCode);
			} 
			else {
				// Get all operation succeeded.
				SipLog.info(logTag, "LMS get all success");
			}
		}
		else if (response.isUpdateUserResponse()) {
			if (response.returnCode > 200) {
				// Create user failed.
				SipLog.info(logTag, "LMS create user failed: " + response.returnCode);
			} 
			else {
				// Create user succeeded.
				SipLog.info(logTag, "LMS create user success");
			}
		}
	}
	
	/**
	 * Request contact list.
	 * 
	 */
	public final void requestContactList() {
		// The shared request object is rebuilt on every call. Nothing is sent if building fails,
		// but the log line below still appears.
		if (request.buildGetAll(sessionInfo.identityUri, sessionInfo.ssrc)) {
			sender.sendRequest(request, this);
		}
		SipLog.info(logTag, "Send LMS get all list");
	}
	
	/**
	 * Respond to server.
	 * 
	 */
	@Override
	public final void onRequest(final TlvMessage request) {
		// Process push list request.
		if (request.isPushListRequest()) {
			// contact Add/Remove and group operation: 1, 2 and 3
			Vector<ContactEntry> users = request.getUsers();
			if (users != null) {
				final int n = users.size();
				
				for (int i=0; i<n; i++) {
					// Auid 1 adds a contact, 2 removes one and 3 lists group members; any other
					// value gives no callback for that user.
					if (request.getAuid() == 1) {
						contactsPending = false;
						listener.onContactAdded(
								users.get(i).name,
								stripSipPrefix(users.get(i).number));
					}
					else if(request.getAuid() == 2) {
						listener.onContactRemoved(
								users.get(i).name,
								stripSipPrefix(users.get(i).number));
					}
					else if (request.getAuid() == 3) {
						groupsPending = false;
						listener.onGroupMember(request.groupName,
								stripSipPrefix(request.groupUrl),
								users.get(i).name,
								stripSipPrefix(users.get(i).number));
					}
				}
				// Called once per pushed list, even when the user vector is empty.
				listener.onListEnd();
			}
			else {
				if (request.getAuid() == 3) {
					// Group without members.
					groupsPending = false;
					// A group with no members is still reported, with a null member name and
					// address.
					listener.onGroupMember(request.groupName,
							stripSipPrefix(request.groupUrl),
							null, null);
					listener.onListEnd();
				} else {
					// SHOULDN'T REACH HERE.
					SipLog.errorNoThrowable(logTag, "Get unknown req:" + request.type);
				}
			}
			
			// Every push-list request is acknowledged, including one with an unknown auid.
			if (request.buildResponse()) {
				sender.send(request);
			}
		}
		else {
			// SHOULDN'T REACH HERE.
			SipLog.errorNoThrowable(logTag, "Get unknown req:" + request.type);
		}
	}
}
