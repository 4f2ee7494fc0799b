/*
 * Reads and writes one user's XDMS documents over XCAP via XcapHttpClient. Every call passes
 * "host:port" and user alongside the URL. Fetch methods GET a document and parse it with
 * PresenceXml, returning null when no XML comes back. Write methods PUT or DELETE a whole
 * document, or a single element addressed by a "/~~/" node selector, and return XcapHttpClient's
 * int result. As a StreamListener, the class also receives raw stream data in onData and hands
 * each non-empty message to a new ResponseHandler.
 */
package org.wellador.presence;

import javax.xml.parsers.SAXParserFactory;

import org.wellador.util.SipLog;
import org.presence.model.AuthPolicy;
import org.presence.model.GroupMember;
import org.presence.model.PocGroup;
import org.presence.model.ResourceLists;
import org.presence.model.XcapDirectory;
import org.quaroro.transport.StreamReader;
import org.quaroro.transport.StreamListener;

public class XcapClient implements StreamListener
{
	/**
	 * Used only by onError's log line.
	 */
	private static String TAG = XcapClient.class
			.getCanonicalName();
	private ResponseListener listener;
	private SAXParserFactory saxParserFactory;
	private String user;
	private String host;
	private int port;
	/**
	 * Overwritten on every onData call, so it keeps only the latest chunk.
	 */
	private String lastMessage;
	
	public XcapClient(String user, String host, int port, ResponseListener listener)
	{		
		this.listener = listener;
		this.host = host;
		this.port = port;
		this.user = user;
		this.saxParserFactory = SAXParserFactory.newInstance();
	}

	public final AuthPolicy fetchPocRules()
	{
		String xml = XcapHttpClient.get("Http://" + this.host + ":" + this.port
				+ "/services/org.openmobilealliance.poc-rules/users/"
				+ this.user + "/pocrules", this.host + ":" + this.port,
				this.user);

		if (xml == null) return null;
		else return PresenceXml.parseAuthPolicy(xml);
	}

	public final ResourceLists fetchContactList()
	{
		String xml = XcapHttpClient.get(
				"Http://" + this.host + ":" + this.port
						+ "/services/resource-lists/users/" + this.user
						+ "/index", this.host + ":" + this.port, this.user);
		if (xml == null) return null;
		return PresenceXml.parseResourceLists(xml);
	}

	public final PocGroup fetchGroup(String uri)
	{
				
		// The uri argument is used verbatim as the full request URL, unlike the other fetches.
		String xml = XcapHttpClient.get(uri, this.host + ":" + this.port,
				this.user);
		if (xml != null)
			return PresenceXml.parseGroup(xml);
		return null;
	}

	public final XcapDirectory fetchDirectory()
	{
		String xml = XcapHttpClient.get("Http://" + this.host + ":" + this.port
				+ "/services/org.openmobilealliance.xcap-directory/users/"
				+ this.user + "/directory.xml", this.host + ":" + this.port,
				this.user);
		if (xml == null) return null;
		return PresenceXml.parseDirectory(xml);
	}

	@Override
	public final void onError(StreamReader connection, Exception e)
	{
		// Stream errors are only logged; the listener is not told.
		SipLog.debug(TAG, "XCMCProvider::onConnectionTerminated");

	}

	@Override
	public final void onData(StreamReader connection, byte[] data, int len)
	{
		// Decodes only the first len bytes with the platform default charset.
		this.lastMessage = new String(data, 0, len);
		SipLog.debug("PoC", this.lastMessage);
		if (listener != null)
		{
			if (this.lastMessage.length() > 0)
			{
				// A new handler is built for each non-empty message, and nothing happens when
				// listener is null.
				ResponseHandler handler = new ResponseHandler(listener);
				handler.handle(this.lastMessage);
				
			}
		}

	}

	/**
	 * Upload the resource list
	 */
	@SuppressWarnings("unused")
	public final int uploadContactList(ResourceLists lists)
	{
		// Replaces the whole resource-lists index document with the serialized lists.
		String xml = PresenceXml.buildResourceListsXml(lists);

		return XcapHttpClient.put(xml,
				"Http://"
						+ this.host
						+ ":"
						+ this.port
						+ "/services/resource-lists/users/"
						+ this.user
						+ "/index",
				this.host + ":" + this.port, this.user,
				"application/resource-lists+xml");
	}

	/**
	 * Delete a contact from a resource list
	 */
	public final int deleteContact(String uri)
	{
		// %5b, %22 and %5d are percent-encoded '[', '"' and ']'. uri "bob@d" selects
		// entry[@uri="sip:bob@d"] in the list named oma_allcontacts, so uri is expected without a
		// "sip:" prefix.
		return XcapHttpClient
				.delete("Http://"
						+ this.host
						+ ":"
						+ this.port
						+ "/services/resource-lists/users/"
						+ this.user
						+ "/index/~~/resource-lists/list%5b@name=%22oma_allcontacts%22%5d/entry%5b@uri=%22sip:"
						+ uri + "%22%5d", this.host + ":" + this.port,
						this.user);

	}

	/**
	 * Upload a group
	 */
	public final int uploadGroup(PocGroup group)
	{
		// group.uri must contain '@'; the document name is the part before it, so "team@d" is
		// stored at .../users/<user>/team.
		String groupName = group.uri;
		String xml = PresenceXml.buildGroupXml(group);
		SipLog.debug("PoC", xml);
		int responseCode = XcapHttpClient.put(xml,
				"Http://" + this.host + ":" + this.port
						+ "/services/org.openmobilealliance.poc-groups/users/"
						+ this.user + "/"
						+ groupName.substring(0, groupName.indexOf("@")),
				this.host + ":" + this.port, this.user,
				"application/vnd.oma.poc.groups+xml");
		SipLog.debug("PoC", responseCode + "");
		return responseCode;
	}

	/**
	 * Delete a group
	 */
	public final int deleteGroup(String groupName)
	{
		return XcapHttpClient.delete(
				"Http://"
						+ this.host
						+ ":"
						+ this.port
						+ "/services/org.openmobilealliance.poc-groups/users/"
						+ this.user + "/"
						+ groupName.substring(0, groupName.indexOf("@")),
				this.host + ":" + this.port, this.user);
	}

	/**
	 * Add a member to a group
	 */
	public final int addGroupMember(PocGroup group)
	{
		// Only the first member of the group is added, and the group's member list must not be
		// empty.
		GroupMember groupMember = group.getMembers().get(0);
		String memberURI = groupMember.getUri();
		String memberDisplayName = groupMember.getDisplayName();
		String xml = "<entry uri=\"sip:" + memberURI + "\" "
				+ "xmlns:rl=\"urn:ietf:params:xml:ns:resource-lists\">"
				+ "<rl:display-name>" + memberDisplayName
				+ "</rl:display-name></entry>"; 
		// Selects that member's entry inside the list-service whose uri is "sip:" plus group.uri,
		// in the group document named by the part of group.uri before '@'.
		String uri = "Http://"
				+ this.host
				+ ":"
				+ this.port
				+ "/services/org.openmobilealliance.poc-groups/users/"
				+ this.user
				+ "/"
				+ group.uri.substring(0, group.uri.indexOf("@"))
				+ "/~~/group/list-service%5b@uri=%22sip:"
				+ group.uri
				+ "%22%5d/list/entry%5b@uri=%22sip:" + memberURI + "%22%5d";
		return XcapHttpClient.put(xml, uri, this.host + ":" + this.port,
				this.user, "application/xcap-el+xml");
		
	}

	/**
	 * Remove a member from a group
	 */
	public final int removeGroupMember(String memberUri, String groupUri)
	{

		// Same selector as addGroupMember, so it deletes exactly the entry that method creates.
		String uri = "Http://"
				+ this.host
				+ ":"
				+ this.port
				+ "/services/org.openmobilealliance.poc-groups/users/"
				+ this.user
				+ "/"
				+ groupUri.substring(0, groupUri.indexOf("@"))
				+ "/~~/group/list-service%5b@uri=%22sip:"
				+ groupUri
				+ "%22%5d/list/entry%5b@uri=%22sip:" + memberUri + "%22%5d";
		return XcapHttpClient.delete(uri, this.host + ":" + this.port,
				this.user);
	}

	/**
	 * Set the content of element display-name of a poc group's list-service,
	 * using document format xcap-el
	 */
	public final int setGroupDisplayName(String groupUri, String displayName)
	{
		// Targets only the display-name child of the list-service, leaving members untouched.
		String uri = "Http://"
				+ this.host
				+ ":"
				+ this.port
				+ "/services/org.openmobilealliance.poc-groups/users/"
				+ this.user
				+ "/"
				+ groupUri.substring(0, groupUri.indexOf("@"))
				+ "/~~/group/list-service%5b@uri=%22sip:"
				+ groupUri
				+ "%22%5d/display-name";
		String xml = "<display-name>" + displayName + "</display-name>";
		return XcapHttpClient.put(xml, uri, this.host + ":" + this.port,
				this.user, "application/xcap-el+xml");
	}

	/**
	 * Set the content of element display-name in a contact of resource-list
	 */
	public final int uploadDisplayName(ResourceLists resourceLists)
	{
		// Only the first entry of resourceLists is written, as an element PUT into
		// oma_allcontacts.
		String uri = resourceLists.getEntries().get(0).uri;
		String xml = "<entry uri=\"sip:" + uri + "\">"
				+ "<display-name>"
				+ resourceLists.getEntries().get(0).displayName + "</display-name></entry>";
		return XcapHttpClient.put(xml,
				"Http://"
						+ host
						+ ":"
						+ port
						+ "/services/resource-lists/users/"
						+ user
						+ "/index/~~/resource-lists/list%5b@name=%22oma_allcontacts%22%5d/entry%5b@uri=%22sip:"
						+ uri + "%22%5d", host + ":" + port, user,
				"application/xcap-el+xml");
	}

	public final int uploadPresRules()
	{
		// A one-rule pres-rules document: for other-identity, subscriptions are allowed and all
		// services are provided.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<cp:ruleset xmlns=\"urn:ietf:params:xml:ns:common-policy\"\r\n"
				+ "xmlns:pr=\"urn:ietf:params:xml:ns:pres-rules\"\r\n"
				+ "xmlns:cp=\"urn:ietf:params:xml:ns:common-policy\"\r\n"
				+ "xmlns:cr=\"urn:oma:xml:xdm:common-policy\"\r\n"
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n"
				+ "<cp:rule id=\"rule_group\">\r\n"
				+ "<cp:conditions>\r\n" + "<cr:other-identity/>\r\n"
				+ "</cp:conditions>\r\n" + "<cp:actions>\r\n"
				+ "<pr:sub-handling>allow</pr:sub-handling>\r\n"
				+ "</cp:actions>\r\n" + "<cp:transformations>\r\n"
				+ "<pr:provide-services>\r\n" + "<pr:all-services/>\r\n"
				+ "</pr:provide-services>\r\n" + "</cp:transformations>\r\n"
				+ "</cp:rule>\r\n" + "</cp:ruleset>";
		return XcapHttpClient.put(
				xml,
				"Http://" + host + ":" + port
						+ "/services/org.openmobilealliance.pres-rules/users/"
						+ user + "/pres-rules", host + ":" + port, user,
				"application/auth-policy+xml");
	}

	/**
	 * Upload the default poc rule
	 */
	public final int uploadDefaultRules()
	{
		// An "accept" rule for other-identity and a "reject" rule whose conditions start empty.
		// addRejectedContact and deleteRejectedContact edit that reject rule's conditions.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<ruleset xmlns=\"urn:ietf:params:xml:ns:common-policy\" xmlns:poc=\"urn:oma:xml:poc:poc-rules\"\r\n"
				+ "\txmlns:ocr=\"urn:oma:xml:xdm:common-policy\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\r\n"
				+ "\t<rule id=\"accept\">\r\n"
				+ "\t\t<conditions>\r\n"
				+ "\t<ocr:other-identity>\r\n"
				+ "\t</ocr:other-identity>\r\n"
				+ "</conditions>\r\n"
				+ "\t\t<actions>\r\n"
				+ "\t\t\t<poc:allow-invite>accept</poc:allow-invite>\r\n"
				+ "\t\t</actions>\r\n"
				+ "\t</rule>\r\n"
				+ "\t<rule id=\"reject\">\r\n"
				+ "\t\t<conditions>\r\n"
				+ "\t\t</conditions>\r\n"
				+ "\t\t<actions>\r\n"
				+ "\t\t\t<poc:allow-invite>reject</poc:allow-invite>\r\n"
				+ "\t\t</actions>\r\n" + "\t</rule>\r\n" + "</ruleset>";
		return XcapHttpClient.put(
				xml,
				"Http://" + host + ":" + port
						+ "/services/org.openmobilealliance.poc-rules/users/"
						+ user + "/pocrules", host + ":" + port, user,
				"application/auth-policy+xml");
	};

	public final int addRejectedContact(String uri)
	{
		// Adds a single identity "one" element under the reject rule. The selector names the
		// element by the same id, so deleteRejectedContact removes it.
		String xml = "<one id=\"sip:" + uri + "\" />";
		String target = "Http://"
				+ host
				+ ":"
				+ port
				+ "/services/org.openmobilealliance.poc-rules/users/"
				+ user
				+ "/pocrules/~~/ruleset/rule%5b@id=%22reject%22%5d/conditions/identity/one%5b@id=%22sip:"
				+ uri + "%22%5d";

		return XcapHttpClient.put(xml, target, host + ":" + port, user,
				"application/xcap-el+xml");
	}

	public final int deleteRejectedContact(String uri)
	{
		String target = "Http://"
				+ host
				+ ":"
				+ port
				+ "/services/org.openmobilealliance.poc-rules/users/"
				+ user
				+ "/pocrules/~~/ruleset/rule%5b@id=%22reject%22%5d/conditions/identity/one%5b@id=%22sip:"
				+ uri + "%22%5d";

		return XcapHttpClient.delete(target, host + ":" + port, user);
	}

	// rls-services
	public final int createRlsServices()
	{
		// user must contain '@'; the service uri inserts ".oma_allcontacts" before it, so
		// "alice@d" becomes "alice.oma_allcontacts@d". Its resource-list points at this user's
		// oma_allcontacts list with a lowercase "http" scheme.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<rls-services xmlns=\"urn:ietf:params:xml:ns:rls-services\"\r\n"
				+ "\txmlns:oma=\"urn:oma:params:ns:resource-list:oma-uriusage\" xmlns:rl=\"urn:ietf:params:xml:ns:resource-lists\">\r\n"
				+ "\t<service uri=\""
				+ user.substring(0, user.indexOf("@")) + ".oma_allcontacts"
				+ user.substring(user.indexOf("@"))
				+ "\">\r\n"
				+ "\t\t<resource-list>"
				+ "http://"
				+ host
				+ ":"
				+ port
				+ "/services/resource-lists/users/"
				+ this.user
				+ "/index/~~/resource-lists/list%5b@name=%22oma_allcontacts%22%5d</resource-list>\r\n"
				+ "\t\t<packages>\r\n"
				+ "\t\t\t<package>presence</package>\r\n"
				+ "\t\t</packages>\r\n"
				+ "\t</service>\r\n"
				+ "</rls-services>";
		String target = "Http://" + host + ":" + port
				+ "/services/rls-services/users/" + user + "/index";
		int result = XcapHttpClient.put(xml, target, host + ":" + port, user,
				"application/rls-services+xml");

		// The PUT result is logged and returned unchanged.
		SipLog.debug("PoC", "create RlsServices code:" + result);
		return result;
	}
}
