/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sdp).
 */
package org.stack.sip.message;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;

/**
 * An SDP media description (m= and its attributes).
 */
public final class MediaDescriptor
{
	private MediaDescription description;

	MediaDescriptor(MediaDescription description)
	{
		this.description = description;
	}

	public MediaField getMedia()
	{
		Media media = description.getMedia();
		try {
			return new MediaField(media.getMediaType(), media.getMediaPort(), media.getProtocol(), 
					media.getMediaFormats(true));
		} catch (SdpException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
