/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sdp).
 */
package org.stack.sip.message;

import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

/**
 * An SDP m= field.
 */
public final class MediaField
{
	private String media;
	private int port;
	private String[] protocolAndFormats;

	public MediaField(String media, int port, String protocol, Vector formats)
	{
		this.media = media;
		this.port = port;
		Vector tokens = new Vector(java.util.Arrays.asList(protocol.split(" ")));
		tokens.addAll(formats);
		this.protocolAndFormats = (String[]) tokens.toArray(new String[0]);
	}

	public String getMedia()
	{
		return media;
	}

	public int getPort()
	{
		return port;
	}

	MediaDescription create() throws SdpException
	{
		String[] formats = new String[protocolAndFormats.length - 1];
		System.arraycopy(protocolAndFormats, 1, formats, 0, formats.length);
		return SdpFactory.getInstance().createMediaDescription(media, port, 1, protocolAndFormats[0], formats);
	}
}
