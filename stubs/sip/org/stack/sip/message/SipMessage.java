/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.message;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ListIterator;
import java.util.Vector;

import javax.sip.SipException;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.stack.sip.address.SipUri;
import org.stack.sip.core.SipProvider;
import org.stack.sip.header.CSeqHeader;
import org.stack.sip.header.ContactHeader;
import org.stack.sip.header.ExpiresHeader;
import org.stack.sip.header.Header;
import org.stack.sip.header.ProxyAuthenticateHeader;
import org.stack.sip.header.StatusLine;
import org.stack.sip.header.ViaHeader;
import org.stack.sip.header.WwwAuthenticateHeader;

/**
 * A SIP request or response.
 */
public class SipMessage
{
	private Message message;

	public SipMessage()
	{
	}

	public SipMessage(Message message)
	{
		this.message = message;
	}

	public final Message getJainMessage()
	{
		return message;
	}

	public final String getMethod()
	{
		return (message instanceof Request) ? ((Request) message).getMethod() 
				: ((javax.sip.header.CSeqHeader) message.getHeader("CSeq")).getMethod();
	}

	public final SipUri getRequestUri()
	{
		return new SipUri(((Request) message).getRequestURI());
	}

	public final StatusLine getStatusLine()
	{
		return new StatusLine(((Response) message).getStatusCode(), ((Response) message).getReasonPhrase());
	}

	public final boolean hasHeader(String name)
	{
		return message.getHeader(name) != null;
	}

	/** The first header of that name, null if none. */
	public final Header getHeader(String name)
	{
		return hasHeader(name) ? new Header(message.getHeader(name)) : null;
	}

	public final Vector getHeaders(String name)
	{
		Vector headers = new Vector();
		for (ListIterator i = message.getHeaders(name); i.hasNext();) {
			headers.add(new Header((javax.sip.header.Header) i.next()));
		}
		return headers;
	}

	public final ViaHeader getViaHeader()
	{
		return new ViaHeader(message.getHeader("Via"));
	}

	public final void removeViaHeader()
	{
		message.removeFirst("Via");
	}

	public final Header getCallIdHeader()
	{
		return getHeader("Call-ID");
	}

	public final Header getFromHeader()
	{
		return getHeader("From");
	}

	public final Header getToHeader()
	{
		return getHeader("To");
	}

	public final ContactHeader getContactHeader()
	{
		return new ContactHeader(getHeader("Contact"));
	}

	public final CSeqHeader getCSeqHeader()
	{
		return new CSeqHeader(message.getHeader("CSeq"));
	}

	/** The Expires header, null if none. */
	public final ExpiresHeader getExpiresHeader()
	{
		return hasHeader("Expires") ? new ExpiresHeader(message.getHeader("Expires")) : null;
	}

	public final WwwAuthenticateHeader getWwwAuthenticateHeader()
	{
		return new WwwAuthenticateHeader(message.getHeader("WWW-Authenticate"));
	}

	public final ProxyAuthenticateHeader getProxyAuthenticateHeader()
	{
		return new ProxyAuthenticateHeader(message.getHeader("Proxy-Authenticate"));
	}

	/** Sets the header, replacing those of the same name. */
	public final void setHeader(Header header)
	{
		message.setHeader(header.getJainHeader());
	}

	public final void addHeader(Header header, boolean top)
	{
		try {
			if (top) {
				message.addFirst(header.getJainHeader());
			} else {
				message.addLast(header.getJainHeader());
			}
		} catch (SipException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Sets the body and its type; a null type removes the body. */
	public final void setBody(String contentType, String body)
	{
		try {
			if (contentType == null) {
				message.removeContent();
				message.removeHeader("Content-Type");
			} else {
				message.setContent(body, 
						(ContentTypeHeader) SipProvider.headerFactory.createHeader("Content-Type", contentType));
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The body, "" if none. */
	public final String getBody()
	{
		try {
			return message.getRawContent() == null ? "" : new String(message.getRawContent(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request or status line. */
	public final String getDescription()
	{
		return toMessageString().split("\r\n")[0];
	}

	public final String toMessageString()
	{
		return message.toString();
	}

	public boolean isResponse()
	{
		return message instanceof Response;
	}

	public boolean isNotifyRequest()
	{
		return !isResponse() && getMethod().equals("NOTIFY");
	}

	public boolean isInviteMessage()
	{
		return getMethod().equals("INVITE");
	}

	public boolean isByeMessage()
	{
		return getMethod().equals("BYE");
	}
}
