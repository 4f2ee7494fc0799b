/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.address;

import java.text.ParseException;

import javax.sip.address.SipURI;
import javax.sip.address.URI;

import org.stack.sip.core.SipProvider;

/**
 * A SIP URI; "user@host" is read as "sip:user@host".
 */
public final class SipUri
{
	private URI uri;

	public SipUri(URI uri)
	{
		this.uri = uri;
	}

	public SipUri(String uri)
	{
		try {
			this.uri = SipProvider.addressFactory.createURI(withScheme(uri));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public SipUri(String host, int port)
	{
		this(null, host, port);
	}

	public SipUri(String user, String host, int port)
	{
		try {
			SipURI sipUri = SipProvider.addressFactory.createSipURI(user, host);
			if (port > 0) {
				sipUri.setPort(port);
			}
			this.uri = sipUri;
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Adds "sip:" to a URI written without a scheme. */
	static String withScheme(String uri)
	{
		return uri.matches("(?i)(sips?|tel|cid):.*") || (uri.indexOf('<') >= 0) ? uri : "sip:" + uri;
	}

	public URI getJainUri()
	{
		return uri;
	}

	public String getUser()
	{
		return ((SipURI) uri).getUser();
	}

	public String getHost()
	{
		return ((SipURI) uri).getHost();
	}

	/** The port, or -1 if none. */
	public int getPort()
	{
		return ((SipURI) uri).getPort();
	}

	public String getTransport()
	{
		return ((SipURI) uri).getTransportParam();
	}

	public boolean hasTransport()
	{
		return getTransport() != null;
	}

	@Override
	public String toString()
	{
		return uri.toString();
	}
}
