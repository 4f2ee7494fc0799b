/*
 * Stands in for the SIP library the app was built on (not in the first commit): its codec registry.
 */
package org.sipdroid.codecs;

/**
 * An audio codec the client can offer in SDP.
 */
public interface Codec
{
	void init();

	String getName();

	int getSampleRate();
}
