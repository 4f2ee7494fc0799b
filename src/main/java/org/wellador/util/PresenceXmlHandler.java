/*
 * SAX handler that fills a ConferenceSubscriber while parsing: it records the user entity, keeps
 * the latest text, and on the status end tag reports presence and marks the subscriber terminated.
 */
package org.wellador.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses conference-info XML and reports the user status
 *
 */
final class PresenceXmlHandler extends DefaultHandler 
{
	private ConferenceSubscriber owner;
	
	PresenceXmlHandler(ConferenceSubscriber owner) {
		this.owner = owner;
	}

	public final void characters(char ch[], int offset, int len) 
	{
		String s = new String(ch, offset, len).trim();

		if (s.length() != 0) {
			// Whitespace-only runs are skipped, so this holds the last non-blank text seen before
			// the status end tag.
			owner.statusText = s;			
		}  
	}

	public final void endElement(String namespaceURI, String localName,	String qName) 
	{
		if (qName.equalsIgnoreCase("status")) {
			
			// Only the text "connected", in any case, reports the user as present; any other value
			// reports false.
			if (owner.statusText.equalsIgnoreCase("connected")) {
				owner.listener.onPresenceChanged(owner.targetUri, owner.entity, true);
			}
			else {
				owner.listener.onPresenceChanged(owner.targetUri, owner.entity, false);
			}
			owner.terminated = true;
		} 
	}

	public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) 
	{
		if (qName.equalsIgnoreCase("user")) {
			
			String test = attrs.getValue("entity");
			if (test != null) {
				owner.entity = test;
			}
		} else if (qName.equalsIgnoreCase("status"))  {
			
		}
	}
}
