package org.dalvinix.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer: once started, it calls its listener's onTimeout a single
 * time after the delay, unless it is stopped before.
 */
public final class TaskTimer {
	private long delay;
	private String label;
	private TimerListener listener;
	private Timer timer;

	/**
	 * @param delay
	 *            delay in milliseconds
	 * @param label
	 *            name the listener knows the timer by
	 * @param listener
	 *            object called when the delay has passed
	 */
	public TaskTimer(long delay, String label, TimerListener listener) {
		this.delay = delay;
		this.label = label;
		this.listener = listener;
	}

	public final String getLabel() {
		return label;
	}

	public final synchronized void start() {
		stop();
		timer = new Timer(true);
		timer.schedule(new TimeoutTask(this, timer), delay);
	}

	public final synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public final synchronized boolean isRunning() {
		return timer != null;
	}

	/* Ends the run of the given timer; false if it was stopped or restarted. */
	private synchronized boolean expire(Timer expired) {
		if (timer != expired) {
			return false;
		}
		timer.cancel();
		timer = null;
		return true;
	}

	private static final class TimeoutTask extends TimerTask {
		private TaskTimer owner;
		private Timer timer;

		TimeoutTask(TaskTimer owner, Timer timer) {
			this.owner = owner;
			this.timer = timer;
		}

		@Override
		public final void run() {
			if (owner.expire(timer)) {
				owner.listener.onTimeout(owner);
			}
		}
	}
}
