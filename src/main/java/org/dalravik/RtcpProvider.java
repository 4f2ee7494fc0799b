/*
 * Sends floor request and floor release messages through a caller-supplied UdpSender, and decodes
 * incoming floor-control packets. One shared instance holds a send buffer and a datagram built
 * over it. Each send method encodes into that buffer with RtcpCodec, sets the datagram length to
 * the message size and sends. parsePacket is static and only logs the decoded type before
 * returning the packet or null.
 */
package org.dalravik;

import java.io.IOException;

import org.wellador.util.SipLog;
import org.quaroro.transport.Datagram;
import org.quaroro.transport.UdpSender;

/**
 * RTCP provider to send RTCP request.
 * 
 * 
 * 
 */
public final class RtcpProvider {
    private static String logTag = "RTCPProvider";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static RtcpProvider instance = null;

	private int bufferSize = 1024, pendingLimit = 5;
	private byte[] sendBuffer = new byte[bufferSize];
	private Datagram datagram;

	/**
	 * Construct RTCP provider.
	 * 
	 */
	protected RtcpProvider() {
		// Built once over the initial sendBuffer; the send methods afterwards write into
		// sendBuffer and change only the datagram's length.
		datagram = new Datagram(sendBuffer, sendBuffer.length);
	}

	public static RtcpProvider getInstance() {
		if (instance == null) {
			instance = new RtcpProvider();
		}
		return instance;
	}

	/**
	 * Parse a packet into RTCP packet.
	 * 
	 * @param buffer
	 *            The buffer to store the packet.
	 * @param size
	 *            Length of valid data.
	 */
	public static RtcpPacket parsePacket(byte[] buffer, final int size) {
		SipLog.info(logTag, "onReceivedPacket");

		// Check whether RTCP header is valid, if not, skip.
		boolean verified = RtcpCodec.isValidHeader(buffer, size);
		if (!verified) {
			SipLog.errorNoThrowable(logTag, "Invalidate RTCP header");
			return null;
		}

		// parse repeats the header check, and it also returns null for short packets or refused
		// subtypes.
		final RtcpPacket packet = RtcpCodec.parse(buffer, size);
		if (null != packet) {
			// Only FLOOR_TAKEN sets packet.ssrc in parse, so the other log lines print 0. A
			// subtype such as 0x0A, which parse accepts, reaches default.
			switch (packet.type) {
			case RtcpCodec.TYPE_FLOOR_DENY:
				SipLog.info(logTag, "PoCClient RTCP receive FLOOR_DENY|SSRC:"
						+ packet.ssrc);
				break;
			case RtcpCodec.TYPE_FLOOR_GRANT:
				SipLog.info(logTag, "PoCClient RTCP receive FLOOR_GRANT|SSRC:"
						+ packet.ssrc);

				break;
			case RtcpCodec.TYPE_FLOOR_IDLE:
				SipLog.info(logTag, "PoCClient RTCP receive FLOOR_IDLE|SSRC:"
						+ packet.ssrc);

				break;
			case RtcpCodec.TYPE_FLOOR_REQUEST:
				SipLog.info(logTag, "not handle FLOOR_REQUEST");

				break;
			case RtcpCodec.TYPE_FLOOR_RELEASE:
				SipLog.info(logTag, "not handle FLOOR_RELEASE");
				break;
			case RtcpCodec.TYPE_FLOOR_REVOKE:
				SipLog.info(logTag, "PoCClient RTCP receive FLOOR_REVOKE|SSRC:"
						+ packet.ssrc);

				break;
			case RtcpCodec.TYPE_FLOOR_TAKEN:
				SipLog.info(logTag, "PoCClient RTCP receive FLOOR_TAKEN|SSRC:"
						+ packet.ssrc);

				break;
			case RtcpCodec.TYPE_FLOOR_TAKEN_ACK:
                SipLog.info(logTag, "RTCP receive FLOOR_TAKEN_ACK");

				break;
			case RtcpCodec.TYPE_TBCP_ACK:
				SipLog.info(logTag, "PoCClient RTCP receive TBCP_ACK|SSRC:"
						+ packet.ssrc);

				break;
			case RtcpCodec.TYPE_TBCP_CONNECT:
                SipLog.info(logTag, "RTCP receive TBCP_CONNECT");

				break;
			case RtcpCodec.TYPE_TBCP_DISCONNECT:
                SipLog.info(logTag, "RTCP receive TBCP_DISCONNECT");

				break;
			case RtcpCodec.TYPE_TBCP_QS:
				SipLog.info(logTag, "PoCClient RTCP receive TBCP_QS|SSRC:"
						+ packet.ssrc);

				break;
			case RtcpCodec.TYPE_TBCP_QS_REQ:
				SipLog.info(logTag, "PoCClient RTCP receive TBCP_QS_REQ|SSRC:"
						+ packet.ssrc);

				break;
			default:
				SipLog.errorNoThrowable(logTag, "INVALIDATE code");
				break;
			}
		}
		return packet;
	}

	/**
	 * Send RTCP request floor
	 */
	public final void sendRequestSpeech(UdpSender sender, final int ssrc)
			throws IOException {
        SipLog.info(logTag, "PoCClient RTCP Send RequestSpeach|SSRC:"
				+ ssrc);

		if (RtcpCodec.writeFloorRequest(sendBuffer, ssrc) > bufferSize) {
			sendBuffer = null;
			bufferSize = 13;
			sendBuffer = new byte[bufferSize];
		}
		// The length is set so that only the 13 encoded bytes of the 1024-byte buffer are sent.
		datagram.setLength(13);
		sender.send(datagram);
	}

	/**
	 * Send RTCP release floor
	 */
	public final void sendReleaseSpeech(UdpSender sender, final int ssrc,
			final int sequence) throws IOException {
		SipLog.info(logTag, "PoCClient RTCP Send ReleaseSpeach|SSRC:"
				+ ssrc);

		if (RtcpCodec.writeFloorRelease(sendBuffer, ssrc, sequence) > bufferSize) {
			sendBuffer = null;
			bufferSize = 16;
			sendBuffer = new byte[bufferSize];
		}
		// Likewise limits the datagram to the 16-byte release message.
		datagram.setLength(16);
		sender.send(datagram);
	}
}
