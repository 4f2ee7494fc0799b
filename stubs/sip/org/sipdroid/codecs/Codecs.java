/*
 * Stands in for the SIP library the app was built on (not in the first commit): its codec registry.
 */
package org.sipdroid.codecs;

/**
 * The codecs offered besides AMR, which SessionManager adds itself: none, since the client sends only AMR.
 */
public final class Codecs
{
	private Codecs()
	{
	}

	public static int[] getPayloadTypes()
	{
		return new int[0];
	}

	public static Codec getCodec(int payloadType)
	{
		return null;
	}
}
