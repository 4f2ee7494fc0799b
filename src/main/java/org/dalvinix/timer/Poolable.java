/*
 * Contract for reusable tasks: set up, executed, then recycled.
 */
package org.dalvinix.timer;

public interface Poolable
{
	int setup(Object arg1, Object arg2);
	/**
	 * execute task
	 */
	void execute();
	void recycle();
}
