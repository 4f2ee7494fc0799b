package org.dalravik;

public final class RtcpPacket {
	int type;

	/** Important */
	long senderId;

	int timestamp;

	/** Important */
	long ssrc;

	int priority;

	int queueSize;

	/** Important */
	String displayName;

	/** Important */
	String userId;

	/** Important */
	int code;

	/** important for `Floor Deny`. */
	String text;

	int windowStart;

	int windowEnd;
	
	/**
	 * Get packet type.
	 * @return
	 */
	public final int getType() {
		return type;
	}
	
	/**
	 * Get sender id.
	 * @return
	 */
	public final long getSenderId() {
		return senderId;
	}
	
	/**
	 * Get ssrc.
	 * @return
	 */
	public final long getSsrc() {
		return ssrc;
	}
	
	/**
	 * Get display name.
	 * @return
	 */
	public final String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Get user id.
	 * @return
	 */
	public final String getUserId() {
		return userId;
	}
	
	/**
	 * Get explain string.
	 * @return
	 */
	public final String getText() {
		return text;
	}
}
