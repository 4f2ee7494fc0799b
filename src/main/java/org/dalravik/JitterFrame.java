/*
 * Holds one frame's payload bytes and timing metadata, with the buffer sized from the factory's
 * block size.
 */
package org.dalravik;

final class JitterFrame {
	byte[] data;
	int length;

	long timestamp;
	long receiveTime;
	long ssrc;

	int sequence;
	int duration;
	boolean voiceActive;

	private AudioFactory owner;

	public JitterFrame(AudioFactory af) {
		owner = af;

		data = new byte[af.blockSize];
		length = af.blockSize;

		// Creating a frame also resets lastTime on the shared factory to zero.
		af.lastTime = 0;
		ssrc = 0;
	}
}
