/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.core;

/**
 * Base of the configurations.
 */
public class Configuration
{
	/** Value of a setting that is left empty. */
	public static String NONE = "NONE";
}
