/*
 * Converts presence and PoC group data to and from XML bodies for XCAP requests. The two builders
 * produce request bodies: buildResourceListsXml assembles a JDOM tree and then splices a namespace
 * into its serialized text, and buildGroupXml concatenates a fixed template with escaped values.
 * parseDirectory reads a directory response into an XcapDirectory using a JDOM SAX parser. The
 * other parsers cut the raw text on '>' and quote characters and read values at fixed fragment
 * offsets, so they depend on the exact element order and layout of the response.
 */
package org.wellador.presence;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.presence.model.AuthPolicy;
import org.presence.model.AuthRule;
import org.presence.model.DirectoryService;
import org.presence.model.GroupMember;
import org.presence.model.ListEntry;
import org.presence.model.PocGroup;
import org.presence.model.ResourceLists;
import org.presence.model.ServiceEntry;
import org.presence.model.XcapDirectory;
import org.wellador.util.SipLog;

public class PresenceXml {
	private static String TAG = PresenceXml.class.getCanonicalName();
	
	/**
	 * Builds one list named oma_allcontacts with an entry for each ResourceLists entry. Each entry
	 * has its URI prefixed with sip: and a display-name child element.
	 */
	static String buildResourceListsXml(ResourceLists rlsList) {
		// resource-lists
		Element rootElement = new Element("resource-lists");
		Document doc = new Document(rootElement);
		
		// resource-lists/list
		Element listElement = new Element("list");
		listElement.setAttribute("name", "oma_allcontacts");
		
		// resource-lists/list/display-name
		Element displayNameElement = new Element("display-name"); 
		displayNameElement.setText("oma_allcontacts");
		listElement.addContent(displayNameElement);
		
		for (ListEntry listEntry : (List<ListEntry>) rlsList.getEntries()) {

			// resource-lists/list/entry
			Element entryElement = new Element("entry");		
			entryElement.setAttribute("uri", "sip:"+listEntry.uri);
				
			// resource-lists/list/entry/display-name
			displayNameElement = new Element("display-name"); 
			displayNameElement.setText(listEntry.displayName);		
			entryElement.addContent(displayNameElement);
				
			// resource-lists/list/entry/*
			listElement.addContent(entryElement);
		}
		
		// resource-lists/*
		rootElement.addContent(listElement);
		
		// Hack: the namespace is added to the root node after serialization
		String docString = serialize(doc);
		// The first resource-lists in the serialized text is the root start tag, because the XML
		// declaration before it does not contain that word. For example, <resource-lists><list ...
		// becomes <resource-lists xmlns="urn:ietf:params:xml:ns:resource-lists"><list .... The
		// closing tag is left as it is because only the first occurrence is rewritten.
		String beforeRootString = docString.substring(0, docString.indexOf("resource-lists"));
		String afterRootString = docString.substring(docString.indexOf("resource-lists")+"resource-lists".length());
		String afterRootStringWithNamespace = "resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"";
		
		
		return beforeRootString+afterRootStringWithNamespace+afterRootString;
		
	}
	
	
	/**
	 * XML Template for POC group creation
	 * @param group PoC group to create
	 * @return String with XML body
	 */
	static String buildGroupXml(PocGroup group) {

		// The display name and owner pass through escapeXml, while the group uri only has its
		// ampersands replaced. The owner appears three times: as the only list member, as the rule
		// id, and as the identity that the single rule grants join, conference start and dynamic
		// invite rights to.
		String xmlDesc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<group " +
				"xmlns=\"urn:oma:params:xml:ns:list-service\" xmlns:poc=\"urn:oma:params:xml:ns:poc-group\"" +
				" xmlns:rl=\"urn:ietf:params:xml:ns:resource-lists\"" +
				" xmlns:cr=\"urn:oma:params:xml:ns:common-policy\">" +
				"<list-service uri=\"sip:"+ (group.uri.contains("&") ? group.uri.replace("&", "&amp;") : group.uri) +			
				"\">" +				
				"<display-name>" +
				escapeXml(group.displayName) +
				"</display-name>" +			
				"<invite-members>false</invite-members>" +
				"<list>" +
				"<rl:entry uri=\"sip:"+ escapeXml(group.owner) +"\">" +
				"<rl:display-name>Owner</rl:display-name>" +
				"</rl:entry>" +
				"</list>" +
				"<cr:ruleset>" +
				"<cr:rule id=\"rule_sip:" +escapeXml(group.owner) +"\">" +
				"<cr:conditions>" +
				"<cr:identity>" +
				"<one id=\"sip:" +escapeXml(group.owner) +"\"/>" +
				"</cr:identity>" +
				"</cr:conditions>" +
				"<cr:actions>" +
				"<join-handling>true</join-handling>" +
				"<allow-initiate-conference>true</allow-initiate-conference>" +
				"<allow-invite-users-dynamically>true</allow-invite-users-dynamically>" +
				"</cr:actions>" +
				"</cr:rule>" +
				"</cr:ruleset>" +
				"</list-service>" +
				"</group>";
			
		return xmlDesc;
		
	}

	// Escapes XML special characters of text placed into the group template
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands must be replaced first, or the &lt; just produced would become &amp;lt;. For
		// example, a<b&c becomes a&lt;b&amp;c. A null input returns null, which Java string
		// concatenation renders as the text null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * An IOException is only printed, and whatever text had been written before it is returned.
	 */
	private static String serialize(Document doc) {
	    StringWriter sw = new StringWriter();
	    XMLOutputter xmlo = new XMLOutputter();
	    try {
			xmlo.output(doc, sw);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return sw.toString();
	}
	
	
	/**
	 * Each child of the root is one application usage, identified by its auid attribute. A known
	 * auid sets the matching has flag, and the usage is stored in the directory's services under
	 * its auid. The usage's own children are either an error-code, which records the error and
	 * clears the matching Ok flag, or document entries carrying uri and etag.
	 */
	static XcapDirectory parseDirectory(String xmlDoc) {
		final XcapDirectory xcapDir = new XcapDirectory();
		SAXBuilder sb = new SAXBuilder();
		// Do not resolve external entities of the server response
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		StringReader r = new StringReader(xmlDoc);
		try {
			doc = sb.build(r);
			final Element rootElement = doc.getRootElement();
			
			List<Element> children = rootElement.getChildren();
			for (Element child : children) {				
				DirectoryService au = new DirectoryService(xcapDir);
				au.setAuid(child.getAttributeValue("auid"));
				
				if( au.getAuid().equals("resource-lists") ) {
					// resource-lists present
					xcapDir.hasResourceLists = true;
				} else
				if( au.getAuid().equals("org.openmobilealliance.pres-rules") ) {
					// Authorisation Policies present
					xcapDir.hasPresRules = true;
				} else
				if( au.getAuid().equals("rls-services") ) {
					// RLS-Services present
					xcapDir.hasRlsServices = true;
				}  else
				if( au.getAuid().equals("org.openmobilealliance.poc-rules") ) {
					xcapDir.hasPocRules = true;
				}  else
				if( au.getAuid().equals("org.openmobilealliance.poc-groups") ) {
					xcapDir.hasPocGroups = true;
				} 
				
				List <Element> subChildren = child.getChildren();
				xcapDir.getServices().put(au.getAuid(), au);
				
				for (Element subChild : subChildren) {
					// No Ok flag exists for poc-groups, so an error-code under that usage only
					// sets the error code.
					if ( subChild.getName().equals("error-code") ) {
						au.setErrorCode(subChild.getText());

						if( au.getAuid().equals("resource-lists") ) {
							// Error reported for resource-lists
							xcapDir.resourceListsOk = false;
						} else
						if( au.getAuid().equals("org.openmobilealliance.pres-rules") ) {
							// Error reported for Authorisation Policies
							xcapDir.presRulesOk = false;
						} else							
						if( au.getAuid().equals("rls-services") ) {
							// Error reported for RLS-Services
							xcapDir.rlsServicesOk = false;
						}  else							
						if( au.getAuid().equals("org.openmobilealliance.poc-rules") ) {
							// Error reported for POC-Rules
							xcapDir.pocRulesOk = false;
						} 						
					} else {						
						if (au.getAuid().equals("org.openmobilealliance.group-usage-list")) {
							// group usage list entries are skipped
						} else {
							ServiceEntry srvEntry = new ServiceEntry( au );
							srvEntry.setUri(subChild.getAttributeValue("uri"));
							srvEntry.setEtag(subChild.getAttributeValue("etag"));
							
							// The etag list is shared across all usages and created at the first
							// entry, so it stays null when no entries are listed. Etags are
							// appended in document order, and a missing attribute adds null.
							if (xcapDir.etags == null) {						
								// Create etag list
								xcapDir.etags = new ArrayList<String>();
							}
							
							xcapDir.etags.add(subChild.getAttributeValue("etag"));
							au.getEntries().add(srvEntry);
						}
												
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the directory filled so far is returned, so the result is
			// never null.
			SipLog.errorNoThrowable(TAG, e.getStackTrace().toString());;
		}
		return xcapDir;
	}	

	/**
	 * Splitting on > leaves each tag without its closing bracket. For <entry
	 * uri="sip:a@x"><display-name>Alice</display-name></entry> the fragments are <entry
	 * uri="sip:a@x", <display-name, Alice</display-name and </entry. The URI is the text inside
	 * the first pair of quotes (sip:a@x, prefix kept), and the name is taken from two fragments
	 * later.
	 */
	static ResourceLists parseResourceLists(String xmlBody) {
		ResourceLists rls = new ResourceLists();
	    	    	  
		String xmlBodyElements[] = xmlBody.split(">");
		for (int i=0; i < xmlBodyElements.length; i++) {
			if(xmlBodyElements[i].contains("entry uri")) {	
				ListEntry entry = new ListEntry( rls );
				entry.uri = xmlBodyElements[i].split("\"")[1];
				rls.getEntries().add(entry);
				rls.entryCount++;

				if (xmlBodyElements[i+2].contains("</display-name")) {
					entry.displayName = xmlBodyElements[i+2].split("</display-name")[0];
				}
			}
		}		     
		return rls;
	}
		
	static AuthPolicy parseAuthPolicy(String xmlBody) {
			AuthPolicy ap = new AuthPolicy();

			// Only text after the first reject rule marker is scanned. Every fragment there
			// containing id="sip becomes a rule, including fragments inside rules that follow the
			// reject rule.
			String policy[] = xmlBody.split("<rule id=\"reject\">");
			if (policy.length < 2) {
				// no reject rule: nobody is rejected
				return ap;
			}

			String policies[] = policy[1].split(">");
			for (int i=0; i < policies.length; i++) {

				if(policies[i].contains("id=\"sip")) {
					AuthRule rule = new AuthRule( ap );
					// The URI is cut out of the fragment by dropping a fixed number of leading
					// characters and the final character.
					rule.setUri(policies[i].substring(13, policies[i].length()-1));
					ap.getRules().add(rule);
				}
			}
		return ap;
	}

	
	/**
	 * Reads the group URI and name from the list-service fragment and the fragment two places
	 * after it. For example, <list-service uri="sip:g@x"><display-name>Team</display-name> gives
	 * uri sip:g@x and name Team, with the sip: prefix kept.
	 */
	static PocGroup parseGroup(String xmlBody) {
		PocGroup group = null;
		
		if (xmlBody.length() > 1) 
			group = new PocGroup();

		String xmlBodyElements[] = xmlBody.split(">");
		for (int i=0; i < xmlBodyElements.length; i++) {
			if(xmlBodyElements[i].contains("list-service uri")) {	
				group.uri = xmlBodyElements[i].split("\"")[1];				
				group.displayName = xmlBodyElements[i+2].split("</display-name")[0];
			}
			else if (xmlBodyElements[i].contains("entry uri")) {
				GroupMember groupMember = new GroupMember( group );
				// Member URIs drop the first four characters of the quoted value, which is the
				// length of sip:, so sip:bob@x becomes bob@x. The member's name is the text before
				// the next < in the fragment two places on.
				groupMember.setUri( xmlBodyElements[i].split("\"")[1].substring(4, xmlBodyElements[i].split("\"")[1].length() ) );					
				groupMember.setDisplayName( xmlBodyElements[i+2].split("<")[0] );
				group.getMembers().add(groupMember);
			}			
		}
		return group;
	}

}
