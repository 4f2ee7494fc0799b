/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a SIP value: a date (RFC 1123, as in Expires) or a number of seconds.
 */
public final class SipParser
{
	private String text;

	public SipParser(String text)
	{
		this.text = text.trim();
	}

	public Date getDate()
	{
		try {
			return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US).parse(text.replace("\"", ""));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getInt()
	{
		return Integer.parseInt(text);
	}
}
