/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.message;

import java.util.ArrayList;
import java.util.List;

import javax.sip.address.Address;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

import org.dalvinix.core.dialog.SipDialog;
import org.stack.sip.address.NameAddress;
import org.stack.sip.address.SipUri;
import org.stack.sip.core.SipProvider;
import org.stack.sip.header.EventHeader;
import org.stack.sip.header.ExpiresHeader;
import org.stack.sip.header.Header;

/**
 * Builds SIP requests and responses.
 */
public final class MessageFactory
{
	private MessageFactory()
	{
	}

	/**
	 * A request from its parts; a null branch gets a new one, a non-null body is SDP.
	 */
	public static SipMessage createRequest(String method, SipUri requestUri, NameAddress to, NameAddress from, 
			NameAddress contact, String transport, String viaHost, int viaPort, boolean rport, String callId, 
			long cseq, String localTag, String remoteTag, String branch, String body)
	{
		HeaderFactory headers = SipProvider.headerFactory;
		try {
			ViaHeader via = headers.createViaHeader(viaHost, viaPort, transport, 
					branch != null ? branch : SipProvider.pickBranch());
			if (rport) {
				via.setRPort();
			}
			List vias = new ArrayList();
			vias.add(via);
			SipMessage request = new SipMessage(SipProvider.messageFactory.createRequest(requestUri.getJainUri(), method, 
					headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method), 
					headers.createFromHeader((Address) from.getJainAddress().clone(), localTag), 
					headers.createToHeader((Address) to.getJainAddress().clone(), remoteTag), 
					vias, headers.createMaxForwardsHeader(70)));
			if (contact != null) {
				request.setHeader(new Header(headers.createContactHeader(contact.getJainAddress())));
			}
			if (body != null) {
				request.setBody("application/sdp", body);
			}
			return request;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** An out-of-dialog request from the user agent: new Call-ID, tag and branch, CSeq 1. */
	public static SipMessage createRequest(SipProvider provider, String method, SipUri requestUri, 
			NameAddress to, NameAddress from, NameAddress contact)
	{
		return fromProvider(provider, method, requestUri, to, from, contact, SipProvider.pickTag(), null, null);
	}

	public static SipMessage createInviteRequest(SipProvider provider, SipUri requestUri, 
			NameAddress to, NameAddress from, NameAddress contact, String sdp)
	{
		return fromProvider(provider, "INVITE", requestUri, to, from, contact, SipProvider.pickTag(), null, sdp);
	}

	/** An out-of-dialog request from the user agent's address: new Call-ID and branch, CSeq 1. */
	private static SipMessage fromProvider(SipProvider provider, String method, SipUri requestUri, 
			NameAddress to, NameAddress from, NameAddress contact, String fromTag, String toTag, String body)
	{
		return createRequest(method, requestUri, to, from, contact, provider.getDefaultTransport(), 
				provider.getHost(), provider.getPort(), provider.isRportSet(), provider.pickCallId(), 1L, 
				fromTag, toTag, null, body);
	}

	/** The headers of a presence request: its route, the presence event and how long it lasts. */
	private static void presence(SipMessage request, String route, int expires)
	{
		request.setHeader(new Header("Route", route));
		request.setHeader(new EventHeader("presence"));
		request.setHeader(new ExpiresHeader(expires));
	}

	/** A REFER in the dialog, referring to the given address. */
	public static SipMessage createReferRequest(SipDialog dialog, NameAddress referTo)
	{
		SipMessage refer = dialog.createRequest("REFER");
		refer.setHeader(new Header(SipProvider.headerFactory.createReferToHeader(referTo.getJainAddress())));
		return refer;
	}

	/** A presence PUBLISH (PIDF body, none for a null body). */
	public static SipMessage createPublish(SipProvider provider, NameAddress from, String body, int expires, 
			String route, String eTag)
	{
		SipMessage publish = createRequest(provider, "PUBLISH", from.getAddress(), from, from, null);
		presence(publish, route, expires);
		if (eTag != null) {
			publish.setHeader(new Header("SIP-If-Match", eTag));
		}
		if (body != null) {
			publish.setBody("application/pidf+xml", body);
		}
		return publish;
	}

	/**
	 * A presence SUBSCRIBE; null tags get new ones. The branch of an earlier transaction is not reused:
	 * a new transaction gets a new branch.
	 */
	public static SipMessage createSubscribe(SipProvider provider, NameAddress from, String branch, 
			String fromTag, String toTag, String route, int expires)
	{
		NameAddress contact = 
			new NameAddress(new SipUri(from.getAddress().getUser(), provider.getHost(), provider.getPort()));
		SipMessage subscribe = fromProvider(provider, "SUBSCRIBE", from.getAddress(), from, from, contact, 
				fromTag != null ? fromTag : SipProvider.pickTag(), toTag, null);
		presence(subscribe, route, expires);
		return subscribe;
	}

	/** A 200 OK to the request. */
	public static SipMessage createOkResponse(SipMessage request, String domain)
	{
		try {
			return new SipMessage(SipProvider.messageFactory.createResponse(200, (Request) request.getJainMessage()));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
