/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.core;

/**
 * Settings of the SIP stack.
 */
public final class SipSettings
{
	/** 0: UDP. */
	public static int transportMode = 0;

	/** Expiry of a registration, in seconds. */
	public static int defaultExpires = 3600;

	private SipSettings()
	{
	}
}
