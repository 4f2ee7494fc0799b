package org.wellador.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.a.b.c.a;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ConferenceSubscriber implements a, SipNotifier
{
	protected boolean terminated = false;
	protected String targetUri;
	protected String entity;
	protected String statusText;
	
	private org.a.b.b.j sipStack;
	private String localUri;
	private String remoteUri;
	private org.a.b.c.f subscription;
	private SAXParserFactory parserFactory;
	PresenceListener listener;
	
	public ConferenceSubscriber(org.a.b.b.j sipStack, String localUri, String remoteUri, PresenceListener listener) {
		this.sipStack = sipStack;
		this.localUri = localUri;
		this.remoteUri = remoteUri;
		this.subscription = new org.a.b.c.f(sipStack, "conference", this);
		this.listener = listener;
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
	public final void a(String text) 
	{
		try {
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
	 * @see org.wellador.util.SipNotifier#onNotify(org.a.b.f.a)
	 */
	public final void onNotify(org.a.b.f.a eventRequest)
	{
	}

	/* (non-Javadoc)
	 * @see org.wellador.util.SipNotifier#onNotify(java.lang.String)
	 */
	public final void onNotify(String uri)
	{
		if (!terminated) {

			org.a.b.d.b url = new org.a.b.d.b(uri);
			org.a.b.d.a to = new org.a.b.d.a(uri);
			org.a.b.d.a from = new org.a.b.d.a(localUri);
			org.a.b.d.a contact = new org.a.b.d.a(remoteUri);
		
			targetUri = uri;
			
			org.a.b.f.a request = org.a.b.f.b.a(sipStack, "SUBSCRIBE", url, to, from, contact);

			// Add event
			org.a.b.a.m event = new org.a.b.a.m("conference");
			request.a(event);


			request.b(null,null);


			// Add caller capabilities
			org.a.b.a.e feature = new org.a.b.a.e();
			feature.a("+g.poc.talkburst;require;explicit", null);
			request.a(feature);

			// Add Accept
			org.a.b.a.o acceptType = new org.a.b.a.u("application/conference-info+xml");
			request.a(acceptType);

			// Add Expires
			org.a.b.a.l expires = new org.a.b.a.l(10);
			request.a(expires);

			subscription.a(request);
		}
	}
}
