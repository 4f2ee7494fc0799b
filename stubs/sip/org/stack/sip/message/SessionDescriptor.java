/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sdp).
 */
package org.stack.sip.message;

import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/**
 * An SDP session description.
 */
public final class SessionDescriptor
{
	private SessionDescription description;

	/** A session from the owner at the address, with no media yet. */
	public SessionDescriptor(String owner, String address)
	{
		SdpFactory factory = SdpFactory.getInstance();
		try {
			description = factory.createSessionDescription();
			description.setOrigin(factory.createOrigin(owner, 0, 0, "IN", "IP4", address));
			description.setConnection(factory.createConnection("IN", "IP4", address));
		} catch (SdpException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public SessionDescriptor(String sdp)
	{
		try {
			description = SdpFactory.getInstance().createSessionDescription(sdp);
		} catch (SdpException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Adds a media line with its attributes (both copied). */
	public void addMedia(MediaField media, Vector attributes)
	{
		try {
			MediaDescription description = media.create();
			for (int i = 0; i < attributes.size(); i++) {
				description.getAttributes(true).add(((AttributeField) attributes.get(i)).create());
			}
			this.description.getMediaDescriptions(true).add(description);
		} catch (SdpException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The c= field. */
	public Connection getConnection()
	{
		return description.getConnection();
	}

	public Vector getMediaDescriptors()
	{
		Vector media = new Vector();
		try {
			Vector descriptions = description.getMediaDescriptions(true);
			for (int i = 0; i < descriptions.size(); i++) {
				media.add(new MediaDescriptor((MediaDescription) descriptions.get(i)));
			}
		} catch (SdpException e) {
			throw new IllegalArgumentException(e);
		}
		return media;
	}

	@Override
	public String toString()
	{
		return description.toString();
	}
}
