/*
 * Runs the audio send loop on its own thread. Each pass asks AudioFactory to encode a frame into
 * provider.buffer, fills in the RTP header fields and sends provider.packet through
 * provider.audioSender. The loop ends when provider.running clears or a send throws, after which
 * provider.workThread is cleared.
 */
package org.dalravik;

import orange.poc.client.android.rtp.RtpPacket;

import org.wellador.util.SipLog;

/**
 * RTP packet send thread.
 * 
 */
final class RtpSendThread implements Runnable {
	private RtpProvider provider;

	private int sendCount;

	/**
	 * Construct RTP packet thread.
	 * 
	 * @param rtp
	 */
	RtpSendThread(final RtpProvider rtp) {
		provider = rtp;
		sendCount = 0;
	}

	/**
	 * Thread main loop.
	 */
	@Override
	public final void run() {
		final RtpPacket packet = new RtpPacket();
		packet.wrapPacket(provider.buffer);
		packet.setPayloadType(106);

		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		while (provider.running) {
			int dataLen = AudioFactory.getInstance().encodeFrame(provider.buffer);
			// An empty frame goes straight to the next encode, with no send and no count.
			if (dataLen <= 0) {
				continue;
			}
			
			packet.setSsrc(provider.ssrc);
			packet.setSequenceNumber(provider.sendCount);
			packet.setTimestamp(System.currentTimeMillis());

			// The marker is set only on the first packet.
			packet.setMarker(provider.sendCount == 0);

			// Adjust length
			int headerLength = packet.length >= 12 ? packet.getCsrcCount() * 4 + 12
					: packet.length;
			packet.length = headerLength + dataLen;

			provider.packet.setLength(packet.length);

			SipLog.info(RtpProvider.TAG,
					"PoCClient AMR SEND"
							+ "|Length:"
							+ packet.length
							+ "|SSRC:"
							+ packet.getSsrc()
							+ "|Times:"
							+ packet.getTimestamp()
							+ "|SequenceNumber:"
							+ packet.getSequenceNumber());

			try {
				synchronized (provider.lock) {
					if (provider.audioSender != null) {
						provider.audioSender.send(provider.packet);
						// The count advances only after a send succeeds, so a missing sender
						// leaves the sequence number unchanged.
						provider.sendCount++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		SipLog.info(RtpProvider.TAG, "RTPProvider work thread end");
		provider.workThread = null;
	}
}
