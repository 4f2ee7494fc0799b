/*
 * Subscribes to the conference event package for one URI and reports what arrives. subscribe
 * builds a SUBSCRIBE with Event conference, an Accept of conference-info XML, a talkburst
 * Accept-Contact feature and a 10-second Expires, then hands it to the Subscriber created in the
 * constructor with this object as its listener. Notification bodies reach onNotify, which parses
 * them with a SAX handler that is given this subscriber, while responses to the SUBSCRIBE are
 * ignored. One parser factory is configured in the constructor and shared by every parse.
 */
package org.wellador.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.stack.sip.address.NameAddress;
import org.stack.sip.address.SipUri;
import org.stack.sip.core.SipProvider;
import org.stack.sip.header.AcceptContactHeader;
import org.stack.sip.header.AcceptHeader;
import org.stack.sip.header.EventHeader;
import org.stack.sip.header.ExpiresHeader;
import org.stack.sip.header.Header;
import org.stack.sip.message.MessageFactory;
import org.stack.sip.message.SipMessage;
import org.stack.sip.subscribe.Subscriber;
import org.stack.sip.subscribe.SubscriberListener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ConferenceSubscriber implements SubscriberListener, SipNotifier
{
	/**
	 * When true, subscribe returns without building or sending anything.
	 */
	protected boolean terminated = false;
	/**
	 * Last URI passed to subscribe, recorded before its request is sent.
	 */
	protected String targetUri;
	protected String entity;
	protected String statusText;
	
	private SipProvider sipStack;
	private String localUri;
	private String remoteUri;
	private Subscriber subscription;
	private SAXParserFactory parserFactory;
	PresenceListener listener;
	
	public ConferenceSubscriber(SipProvider sipStack, String localUri, String remoteUri, PresenceListener listener) {
		this.sipStack = sipStack;
		this.localUri = localUri;
		this.remoteUri = remoteUri;
		// Binding the Subscriber to the conference event with this listener is what routes
		// notifications to onNotify and responses to onResponse.
		this.subscription = new Subscriber(sipStack, "conference", this);
		this.listener = listener;
		// Features are set here, before any parser exists, so every parser made in onNotify
		// inherits them; a parser lacking a feature is tolerated and the factory still works.
		this.parserFactory = SAXParserFactory.newInstance();
		try {
			// Conference info needs no external entities
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		catch (SAXException e) {
			// Feature not supported by this parser
		}
	}

	/**
	 * Parses conference-info XML and reports the user status
	 */
	@Override
	public final void onNotify(String text) 
	{
		try {
			// A new parser and handler per notification keep no parse state between calls.
			// Malformed XML raises SAXException, which is dropped, so a bad body reports nothing;
			// only IOException is printed.
			SAXParser parser = parserFactory.newSAXParser();
			PresenceXmlHandler handler = new PresenceXmlHandler(this);
			StringReader sr = new StringReader(text);
            InputSource in = new InputSource(sr);

 			parser.parse(in, handler);
		} 
		catch (ParserConfigurationException e) {
		} 
		catch (SAXException e) {
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see org.stack.sip.subscribe.SubscriberListener#onResponse(org.stack.sip.message.SipMessage)
	 */
	@Override
	public final void onResponse(SipMessage eventRequest)
	{
	}

	/* (non-Javadoc)
	 * @see org.wellador.util.SipNotifier#subscribe(java.lang.String)
	 */
	public final void subscribe(String uri)
	{
		if (!terminated) {

			SipUri url = new SipUri(uri);
			NameAddress to = new NameAddress(uri);
			NameAddress from = new NameAddress(localUri);
			NameAddress contact = new NameAddress(remoteUri);
		
			targetUri = uri;
			
			SipMessage request = MessageFactory.createRequest(sipStack, "SUBSCRIBE", url, to, from, contact);

			// Add event
			EventHeader event = new EventHeader("conference");
			request.setHeader(event);


			request.setBody(null,null);


			// Add caller capabilities
			AcceptContactHeader feature = new AcceptContactHeader();
			feature.setParameter("+g.poc.talkburst;require;explicit", null);
			request.setHeader(feature);

			// Add Accept
			Header acceptType = new AcceptHeader("application/conference-info+xml");
			request.setHeader(acceptType);

			// Add Expires
			ExpiresHeader expires = new ExpiresHeader(10);
			request.setHeader(expires);

			subscription.send(request);
		}
	}
}
