/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

import java.text.ParseException;

import javax.sip.header.Parameters;

import org.stack.sip.core.SipProvider;

/**
 * A SIP header field.
 */
public class Header
{
	javax.sip.header.Header header;

	public Header(javax.sip.header.Header header)
	{
		this.header = header;
	}

	public Header(String name, String value)
	{
		this(create(name, value));
	}

	static javax.sip.header.Header create(String name, String value)
	{
		try {
			return SipProvider.headerFactory.createHeader(name, value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public final javax.sip.header.Header getJainHeader()
	{
		return header;
	}

	public final String getValue()
	{
		String text = header.toString();
		return text.substring(text.indexOf(':') + 1).trim();
	}

	public final String getParameter(String name)
	{
		return ((Parameters) header).getParameter(name);
	}

	public void setParameter(String name, String value)
	{
		try {
			((Parameters) header).setParameter(name, value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public final String getTag()
	{
		return getParameter("tag");
	}
}
