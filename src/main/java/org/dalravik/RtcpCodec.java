/*
 * Encodes the floor request and floor release messages and decodes incoming floor-control packets
 * into RtcpPacket objects. Each writer lays down a 4-byte header with a zero length, appends
 * big-endian fields, then patches the length at offset 2. parse checks the fixed header, the
 * per-type minimum size and the subtype, then reads that subtype's fields at fixed offsets. None
 * of the helpers check bounds, so buffers must be long enough for the offsets used.
 */
package org.dalravik;

import orange.poc.client.android.rtp.RtpPacket;

import org.wellador.util.SipLog;

public final class RtcpCodec {
	private static byte[] scratchBuffer = new byte[255];
	
	/**
	 * Try to read SSRC out of the buffer.
	 * 
	 * @param buffer
	 * 
	 * @return
	 */
	public static int readSsrc(byte[] buffer) {
		// Needs at least 8 bytes; bytes 4 to 7 are read as a big-endian int.
		final int offset = 4;
		return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}
	
	/**
	 * Subtypes travel in the low five bits of the first header byte; parse refuses any value above
	 * TYPE_FLOOR_TAKEN_ACK.
	 */
	public static final int TYPE_FLOOR_REQUEST = 0x00,
		TYPE_FLOOR_GRANT = 0x01,
		TYPE_FLOOR_TAKEN = 0x02,
		TYPE_FLOOR_DENY = 0x03,
		TYPE_FLOOR_RELEASE = 0x04,
		TYPE_FLOOR_IDLE = 0x05,
		TYPE_FLOOR_REVOKE = 0x06,
		TYPE_TBCP_ACK = 0x07,
		TYPE_TBCP_QS_REQ = 0x08,
		TYPE_TBCP_QS = 0x09,
		TYPE_TBCP_DISCONNECT = 0x0B,
		TYPE_TBCP_CONNECT = 0x0F,
		TYPE_FLOOR_TAKEN_ACK = 0x12;
	
	/** Smallest packet each type up to REVOKE is read from. */
	private static final int[] MINIMUM_SIZES = { 8, 20, 16, 14, 8, 12, 16 };
	
	/**
	 * Format RTCP floor request message.
	 * 
	 * @return size of the message
	 */
	static int writeFloorRequest(final byte[] buffer, final int ssrc) {
		// Header 4 + ssrc 4 + a 4-byte constant + priority 1 gives 13 bytes.
		final int size = 13;
		
		int offset = writeHeader(buffer, TYPE_FLOOR_REQUEST);
		offset += writeInt(buffer, offset, ssrc);
		offset += writeInt(buffer, offset, 0x506F4331);
		buffer[offset++] = 0; // priority
		// Integer division makes this 13 / 4 - 1 = 2.
		writeShort(buffer, 2, size / 4 - 1); // Length field.
		return size;
	}
	
	/**
	 * Format RTCP release message.
	 * @param buffer
	 * @param ssrc
	 * @param sequence
	 * @return
	 */
	static int writeFloorRelease(final byte[] buffer, final int ssrc, final int sequence) {
		// Header 4 + ssrc 4 + a 4-byte constant + sequence 2 + reason 2 gives 16 bytes, stored in
		// the length field as 16 / 4 - 1 = 3.
		final int size = 16;
		
		int offset = writeHeader(buffer, TYPE_FLOOR_RELEASE);
		offset += writeInt(buffer, offset, ssrc);
		offset += writeInt(buffer, offset, 0x506F4331);
		offset += writeShort(buffer, offset, sequence); // Sequence number.
		offset += writeShort(buffer, offset, 0); // Reason code.
		writeShort(buffer, 2, size / 4 - 1); // Length field.
		return size;
	}
	
	/**
	 * 
	 * @param buffer
	 * @param index
	 */
	public static int readInt(byte[] buffer, Integer index) {
		// index is a boxed local, so the reassignment below does not reach the caller; parse
		// advances its own offset after each read.
		int b0 = buffer[index] & 0xff;
		int b1 = (buffer[index + 1] & 0xff) << 16;
		int b2 = (buffer[ index + 2] & 0xff) << 8;
		int b3 = buffer[index + 3] & 0xff;

		int value = (b0 << 24 | b1 | b2 | b3);
		
		index = index + 4;
		return value;
	}
	
	/**
	 * 
	 * @param buffer
	 * @param offset
	 * @param value
	 * @return
	 */
	public static int writeShort(byte[] buffer, int offset, int value) {
		buffer[offset + 1] = (byte)(value & 0xff);
		buffer[offset] = (byte)((value >> 8) & 0xff);
		
		return 2;
	}
	
	/**
	 * 
	 * @param buffer
	 * @param index
	 * @return
	 */
	public static short readShort(byte[] buffer, Integer index) {
		int i1 = buffer[index] & 0xff;
		int i2 = buffer[index+1] & 0xff;
		
		// The result is signed: bytes FF FE give -2, so callers mask with 0xffff when they need
		// the unsigned value.
		short s = (short) ((i1 << 8 | i2));
		index = index + 2;
		
		return s;
	}
	
	public static boolean isValidHeader(byte[] buffer, final int size) {
		int version = buffer[0] & 0xC0;
		int type = buffer[1] & 0xFF;
		if (version != 128) {
			SipLog.errorNoThrowable("RTCP", "type error, version: " + version + " type " + type);
			return false;
		}

		if (type >= 200 && type <= 240) {
			// Value in Length field is one less than length in 32-bit word.
			int length = readShort(buffer, 2) & 0xffff;
			// For example, a length field of 2 requires size to be at least 12.
			if ((length+1)*4 > size) {
				SipLog.errorNoThrowable("RTCP", "package lens error");
				return false;
			}
		}
		else {
			SipLog.errorNoThrowable("RTCP", "type error, version: " + version + " type " + type);
			return false;
		}

		return true;
	}
	
	/**
	 * 
	 * @param buffer
	 * @param offset
	 * @param value
	 * @return
	 */
	public static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset + 3] = (byte)(value & 0xff);
		buffer[offset + 2] = (byte)((value >> 8) & 0xff);
		buffer[offset + 1] = (byte)((value >> 16) & 0xff);
		buffer[offset] = (byte)((value >> 24) & 0xff);
		return 4;
	}

	/**
	 * Write the RTCP header for the given type.
	 * 
	 * @param buffer
	 * @param type
	 */
	private static int writeHeader(byte[] buffer, final int type) {
		int offset = 0;
		
		// The low five bits carry the subtype. Byte 1 is 204, inside the 200 to 240 range that
		// isValidHeader accepts, and bytes 2 and 3 stay zero until the writer patches the length.
		buffer[offset++] = (byte)(0x80 | (type & 0x1F));
		buffer[offset++] = (byte)(0xCC);
		buffer[offset++] = (byte)(0);
		buffer[offset++] = (byte)(0);
	
		return offset;
	}
	
	public static RtcpPacket parse(byte[] packetStore, int size) {
		// Eight bytes cover the header plus the sender id that is read for every accepted type.
		if (size < 8) {
			return null;
		}
		boolean valid = isValidHeader(packetStore, size);
		if (!valid) {
			return null;
		}
		final RtcpPacket packet = new RtcpPacket();
		int type = packetStore[0] & 0x1F;
		// Types 0 to 6 must meet MINIMUM_SIZES, so a FLOOR_GRANT shorter than 20 bytes is refused.
		// Higher accepted types are read only up to the sender id.
		if (type < MINIMUM_SIZES.length && size < MINIMUM_SIZES[type]) {
			SipLog.errorNoThrowable("RTCP", "package size error");
			return null;
		}
		packet.type = type > TYPE_FLOOR_TAKEN_ACK ? 0xff : type;
		if (0xff != packet.type) {
			Integer offset = 4;
			packet.senderId = readInt(packetStore, offset);
			offset = offset + 4;
			switch (packet.type) {
			case TYPE_FLOOR_REQUEST:
				break;
			case TYPE_FLOOR_GRANT:
				// The sequence at 8 goes into timestamp and bytes 12 and 13 are skipped. Priority
				// is at 14, then two more bytes are skipped and the queue size is at 18, which the
				// 20-byte minimum covers.
				final int grantSequence = readInt(packetStore, offset);
				offset = offset + 4 + 2;
				final int grantPriority = readShort(packetStore, offset);
				offset = offset + 2 + 2;
				final int grantQueueSize = readShort(packetStore, offset);
				offset = offset + 2;
				packet.timestamp = grantSequence;
				packet.priority = grantPriority;
				packet.queueSize = grantQueueSize;
				break;
			case TYPE_FLOOR_TAKEN:
				final int takenSequence = readInt(packetStore, offset);
				offset = offset + 4;
				// Bytes 12 to 15 become packet.ssrc, and the items start at offset 16.
				final long takenSsrc = RtpPacket.readUnsigned(packetStore, offset, offset + 4);
				offset = offset + 4;
				packet.userId = "";
				packet.displayName = "";
				// Only the first item of type 1 (user id) and the first of type 2 (display name)
				// are taken; any other byte advances i by one. For example, 01 03 'a' 'b' 'c' at
				// 16 sets userId to "abc", and the scan resumes at 21.
				for (int i = offset; i < size; ++i) {
					// item: type, length byte (0-255), value; one that runs past the packet is refused
					final int itemLength = i + 1 < size ? packetStore[i + 1] & 0xFF : size;
					if ((packetStore[i] == 1 && packet.userId.length() == 0
							|| packetStore[i] == 2 && packet.displayName.length() == 0) && i + 2 + itemLength > size) {
						return null;
					}
					if (packetStore[i] == 1 && packet.userId.length() == 0) {
						for (int j = 1; j <= itemLength; ++j) {
							packet.userId += (char) packetStore[i + 1 + j];
						}
						i += itemLength + 1;
					} else if (packetStore[i] == 2 && packet.displayName.length() == 0) {
						byte[] buf = new byte[itemLength];
						System.arraycopy(packetStore, i+1+1, buf, 0, itemLength);
						String name = null;
	                    try
	                    {
	                        name = new String(buf, "UTF-8");
	                        SipLog.debug("RTCPHeader", "RTCPHeader Pare name:"+name);
	                    }
	                    catch(Exception e)
	                    {
	                    }
						for (int j = 1; j <= itemLength; ++j) {
							packet.displayName += (char) packetStore[i + 1 + j];
						}
						i += itemLength + 1;
						// The UTF-8 decoding replaces the one-char-per-byte value built just
						// above.
						packet.displayName = name;
					}
				}
				packet.timestamp = takenSequence;
				packet.ssrc = takenSsrc;
				break;
			case TYPE_FLOOR_DENY:
				final int denySequence = readInt(packetStore, offset);
				offset = offset + 4;
				// The code byte is at 12 and the text length at 13; the text starts at 14 and is
				// decoded with the platform default charset.
				final int denyCode = packetStore[offset++] & 0xFF;
				final int denyLength = packetStore[offset++] & 0xFF;
				// For example, size 20 with a text length of 7 needs 21 bytes and is refused.
				if (offset + denyLength > size) {
					return null;
				}
				byte[] data = new byte[denyLength];
				System.arraycopy(packetStore, offset, data, 0, denyLength);
				packet.timestamp = denySequence;
				packet.code = denyCode;
				packet.text = new String(data);
				break;
			case TYPE_FLOOR_RELEASE:
				break;
			case TYPE_FLOOR_IDLE:
				final int idleSequence = readInt(packetStore, offset);
				offset = offset + 4;
				packet.timestamp = idleSequence;
				break;
			case TYPE_FLOOR_REVOKE:
				final int revokeSequence = readInt(packetStore, offset);
				offset = offset + 4;
				// Window start and end are two signed shorts at offsets 12 and 14.
				final int revokeWindowStart = readShort(packetStore, offset);
				offset = offset + 2;
				final int revokeWindowEnd = readShort(packetStore, offset);
				offset = offset + 2;
				packet.timestamp = revokeSequence;
				packet.windowStart = revokeWindowStart;
				packet.windowEnd = revokeWindowEnd;
				break;
			case TYPE_TBCP_ACK:
				break;
			case TYPE_TBCP_CONNECT:
				break;
			case TYPE_TBCP_DISCONNECT:
				break;
			case TYPE_TBCP_QS:
				break;
			case TYPE_TBCP_QS_REQ:
				break;
			}
		} else {
			SipLog.errorNoThrowable("RTCP", "package type error");
			return null;
		}
		return packet;
	}
}
