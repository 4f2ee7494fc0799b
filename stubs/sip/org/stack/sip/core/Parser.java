/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.core;

/**
 * Reads a string token by token (tokens are separated by white space).
 */
public final class Parser
{
	private String text;
	private int index = 0;

	public Parser(String text)
	{
		this.text = text;
	}

	/** Skips the next token. */
	public Parser skipString()
	{
		getString();
		return this;
	}

	public String getString()
	{
		while ((index < text.length()) && Character.isWhitespace(text.charAt(index))) {
			index++;
		}
		int begin = index;
		while ((index < text.length()) && !Character.isWhitespace(text.charAt(index))) {
			index++;
		}
		return text.substring(begin, index);
	}

	public String getRemainingString()
	{
		return text.substring(index);
	}
}
