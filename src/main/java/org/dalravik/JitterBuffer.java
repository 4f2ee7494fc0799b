/*
 * Reorders incoming audio frames by sequence number and releases them one at a time, from its own
 * thread, to the owner's play queue. addFrame runs on the caller's thread, inserts under lock and
 * notifies. run calls nextFrame, which waits until depthTarget frames are buffered; it then moves
 * one frame to owner.playQueue and waits waitMillis. A new ssrc clears the buffer and resets
 * pacing, flush pushes every buffered frame out at once, and shutdown flushes and ends the loop.
 */
package org.dalravik;

import java.util.Vector;

import org.wellador.util.SipLog;

final class JitterBuffer extends Thread {
	private AudioFactory owner;
	private int depthTarget;
	private int frameTimeFactor;
	private long waitMillis;
	private int backoff;
	private boolean started;
	private long baseTimestamp;
	private long currentSsrc;
	private long lowestSeq;
	/**
	 * Volatile because shutdown clears it from another thread while run tests it in its loop
	 * condition.
	 */
	private volatile boolean running;
	private JitterFrame spareFrame;
	private boolean hasData;

	private Vector frames;
	private Object lock;
	
	public JitterBuffer(AudioFactory af) {
		super();

		depthTarget = 3;
		frameTimeFactor = 20;
		waitMillis = 0;
		backoff = 2;
		started = false;
		baseTimestamp = 0;
		currentSsrc = 0;
		lowestSeq = 0;
		running = true;
		spareFrame = null;
		hasData = false;

		frames = new Vector();
		lock = new Object();

		owner = af;
	}

	/**
	 * Returns null whenever it only waited, so run just loops again. Until the first frame sets
	 * waitMillis it is 0, and wait(0) blocks until addFrame or shutdown notifies.
	 */
	private JitterFrame nextFrame() {
		JitterFrame output = null;

		synchronized (lock) {
			if (!hasData) {
				try {
					lock.wait(waitMillis * 2);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} else if (frames.size() < depthTarget) {
				try {
					SipLog.verbose(AudioFactory.TAG, "Jitter wait: " + backoff);

					// depthTarget is 1 only right after a frame was output, so an empty buffer
					// here is an underrun. Backoff 2 becomes 4 with a target of 7, then 8 with 11
					// on the next underrun.
					if (depthTarget == 1) {
						// Double the back-off after an underrun.
						backoff *= 2;
						depthTarget = 3 + backoff;
					}

					lock.wait(waitMillis);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} else {
				// Once output has started, one buffered frame per step is enough until an underrun
				// raises the target again.
				depthTarget = 1;
				output = (JitterFrame) frames.remove(0);
			}
		}

		return output;
	}

	final void flush() {
		hasData = false;

		synchronized (lock) {
			while (frames.size() > 0) {
				// Locks are taken in the order lock then playQueue; run takes playQueue without
				// holding lock.
				synchronized (owner.playQueue) {
					if (!owner.playRequested && running) {
						owner.requestPlay();
					}

					owner.playQueue.add(frames.remove(0));
					owner.playQueue.notifyAll();
				}
			}
		}

		currentSsrc = 0;
	}

	final void addFrame(JitterFrame inputFrame) {
		hasData = true;

		if (!inputFrame.voiceActive) {
			if (spareFrame == null) {
				spareFrame = owner.takeFrame(owner.playPool);
			}

			JitterFrame spare = spareFrame;

			System.arraycopy(inputFrame.data, 0, spare.data, 0, inputFrame.length);
			spare.length = inputFrame.length;
			spare.timestamp = inputFrame.timestamp;
			spare.receiveTime = inputFrame.receiveTime;
			spare.sequence = inputFrame.sequence;
			spare.duration = inputFrame.duration;
			spare.voiceActive = inputFrame.voiceActive;
			spare.ssrc = inputFrame.ssrc;
		}

		synchronized (lock) {
			if (currentSsrc != inputFrame.ssrc) {
				SipLog.verbose(AudioFactory.TAG, "Jitter new ssrc: " + inputFrame.ssrc);

				currentSsrc = inputFrame.ssrc;
				frames.clear();
				depthTarget = 3;
				// Pacing follows the first frame of each stream, e.g. a duration of 1 gives
				// waitMillis 20 and a double wait of 40 while no data has arrived.
				waitMillis = frameTimeFactor * inputFrame.duration;
				baseTimestamp = inputFrame.timestamp;
				lowestSeq = inputFrame.sequence;
				backoff = 2;
			}

			// Frames older than the first sequence seen for this ssrc go back to playPool instead
			// of being buffered.
			if (inputFrame.sequence < lowestSeq) {
				SipLog.info(AudioFactory.TAG, "Current lowest seq is : " + lowestSeq);
				SipLog.info(AudioFactory.TAG, "Drop: " + inputFrame.sequence);

				AudioFactory.enqueue(owner.playPool, inputFrame);
			} else {
				boolean result = false;

				int count = frames.size();

				if (count != 0) {
					// Scans from the tail for the last frame whose sequence is not above the new
					// one and inserts after it. With 5, 7, 9 buffered, 8 lands between 7 and 9,
					// and an equal sequence goes after its twin.
					for (int i = count - 1; i >= 0; i--) {
						if (((JitterFrame) frames.get(i)).sequence <= inputFrame.sequence) {
							frames.insertElementAt(inputFrame, i + 1);
							result = true;
							break;
						}
					}

					if (!result) {
						frames.add(0, inputFrame);
					}
				} else {
					frames.add(inputFrame);
				}

				lock.notifyAll();
			}
		}
	}

	final void shutdown() {
		flush();
		running = false;
		// Wakes run whether it waits in nextFrame or in its pacing wait, so it sees running is
		// false.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public final void run() {
		running = true;

		while (running) {
			JitterFrame frame = nextFrame();

			if (frame != null) {
				SipLog.verbose(AudioFactory.TAG, "Jitter output buffer: "
						+ frame.sequence + "|Voice:" + frame.voiceActive);

				synchronized (owner.playQueue) {
					if (!owner.playRequested && running) {
						owner.requestPlay();
					}

					owner.playQueue.add(frame);
					owner.playQueue.notifyAll();
				}

				if (running) {
					synchronized (lock) {
						try {
							// A notifyAll from addFrame can end this pacing wait early.
							lock.wait(waitMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
