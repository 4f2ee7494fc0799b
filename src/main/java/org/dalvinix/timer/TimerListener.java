package org.dalvinix.timer;

/**
 * Receives the expiry of a TaskTimer.
 */
public interface TimerListener {
	void onTimeout(TaskTimer timer);
}
