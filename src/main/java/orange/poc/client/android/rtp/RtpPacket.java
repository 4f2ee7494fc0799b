package orange.poc.client.android.rtp;

/**
 * RTP packet header.
 */
public final class RtpPacket {
	private byte[] buffer;
	public int length;
	
	/**
	* Reads an unsigned integer of any number of bytes.
	*/
	public static long readUnsigned(byte[] buffer, int start, int end) {
		long result = 0;
		
		for (int i = start; i < end; i++) {
			result = (result << 8) + (buffer[i] & 0xff);
		}
		return result;
	}
	
	/**
	* Writes an unsigned integer of any number of bytes.
	*/
	private static void writeUnsigned(long value, byte[] buffer, int start, int end) {
		for (int i = end - 1; i >= start; i--) {
			buffer[i] = (byte) (value & 0xff);
			value >>= 8;
		}
	}

	/**
	* Gets the contributing sources count of this packet.
	*/
	public final int getCsrcCount() {
		int count = 0;
		
		if (this.length >= 12) {
			count = this.buffer[0] & 0xf;
		}
		return count;
	}
	
	/**
	 * Sets the payload type of this packet. 设置数据类型：音频，视频...
	 */
	public final void setPayloadType(int payloadType) {
		if (this.length < 12) {
			return;
		}
		this.buffer[1] = (byte) ((this.buffer[1] & 0x80) | (payloadType & 0x7f));
	}

	/**
	 * Sets the timestamp of this packet.
	 */
	public final void setTimestamp(long timestamp) {
		if (this.length < 12) {
			return;
		}
		RtpPacket.writeUnsigned(timestamp, this.buffer, 4, 8);
	}

	/**
	* Sets the marker bit of this packet.
	*/
	public final void setMarker(boolean f) {
		if (this.length < 12) {
			return;
		}
		this.buffer[1] = f ? (byte) (this.buffer[1] | 0x80) : (byte) ((this.buffer[1] | 0x80) ^ 0x80);
	}

	public final void setBuffer(byte[] value) {
		this.buffer = value;
	}

	/**
	 * Gets the sequence number of this packet.
	 */
	public final int getSequenceNumber() {
		int result = 0;
		
		if (this.length >= 12) {
			result = (int)RtpPacket.readUnsigned(this.buffer, 2, 4);
		}
		return result;
	}

	/**
	 * Sets the sequence number of this packet.
	 */
	public final void setSequenceNumber(int sn) {
		if (this.length < 12) {
			return;
		}
		RtpPacket.writeUnsigned(sn, this.buffer, 2, 4);
	}

	/**
	 * Sets the source identifier of this packet. 会话标识
	 */
	public final void setSsrc(long ssrc) {
		if (this.length < 12) {
			return;
		}
		RtpPacket.writeUnsigned(ssrc, this.buffer, 8, 12);
	}
	
	/**
	 * 把当前packet打包 （RTP组合）
	 * 前两个字节为标识位字段 V(2), P(1), X(1), CC(4) || M(1),PT(7)
	 */
	public final void wrapPacket(byte[] buffer) {
		setBuffer(buffer);
		this.length = 0;
		
		if (this.length < 12) {
			this.length = 12;
		}
		final long ssrc = RtpRandom.nextRandomLong();
		final int sn = RtpRandom.nextRandomInt();
		final long ts = RtpRandom.nextRandomLong();
		
		if (this.length >= 12) {
			// 版本号 V 设为 2，保留 P、X、CC 位
			this.buffer[0] = (byte) ((this.buffer[0] & 0x3f) | 0x80); //1000 0000
		}
		setPayloadType(15);
		// 设置序列标识
		setSequenceNumber(sn);
		// 设置时间戳
		setTimestamp(ts);
		// 设置会话标识
		setSsrc(ssrc);
		System.out.println("packet[0]:" + buffer[0]);
	}
	
	
	/**
	 *  当前时间戳
	 */
	public final long getTimestamp() {
		long result = 0L;
		
		if (this.length >= 12) {
			result = RtpPacket.readUnsigned(this.buffer, 4, 8);
		}
		return result;
	}

	/**
	 *  获取会话标识
	 */
	public final long getSsrc() {
		long result = 0L;
		
		if (this.length >= 12) {
			result = RtpPacket.readUnsigned(this.buffer, 8, 12);
		}
		return result;
	}
}
