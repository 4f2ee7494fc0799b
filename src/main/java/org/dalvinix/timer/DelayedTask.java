/*
 * Wraps a pooled task with an expiry time in whole seconds so it runs after a delay on a
 * TaskScheduler. bind must come before execute, because execute uses the bound scheduler, manager
 * and agent. When executed early, it queues a fresh copy of itself on the timer queue with the
 * time left. When due, it sets up the wrapped task with the agent and manager, puts it on the work
 * queue, and, if repeating, schedules the next round.
 */
package org.dalvinix.timer;

import org.wellador.util.GroupCallManager;
import org.wellador.util.RegistrationAgent;
import org.wellador.util.SipLog;

public class DelayedTask implements Poolable
{
	private long expireTime;
	private Poolable task; 
	private GroupCallManager callback;
	private long delaySeconds;
	private boolean repeating;
	private long repeatInterval;
	private TaskScheduler scheduler;
	private RegistrationAgent sipClient;

	@Override
	public final int setup(Object arg1, Object arg2)
	{
		task = (Poolable) arg1;
		delaySeconds = (Long)arg2;
		// The delay is in seconds: a delay of 5 at a clock of 1000 s gives an expiry of 1005.
		expireTime = delaySeconds + System.currentTimeMillis()/1000;
		
		return 0;
	}

	@Override
	public final void execute()
	{
		if (System.currentTimeMillis() / 1000 < expireTime)
		{
			SipLog.debug("System.out", "Run timer!");
			// A new instance carries the remaining seconds because the scheduler returns this
			// object to the pool right after execute, so it cannot re-queue itself.
			delaySeconds = expireTime - System.currentTimeMillis()/1000;
			
			DelayedTask timerTask = (DelayedTask) scheduler.obtain(org.dalvinix.timer.DelayedTask.class);
			timerTask.bind(scheduler, callback, sipClient);
			
			if(this.repeating)
			{
				timerTask.enableRepeat(repeatInterval);
			}
			timerTask.setup(task, delaySeconds);
			scheduler.enqueueTimer(timerTask);
		} 
		else
		{
			SipLog.debug("System.out", "Timer expired, run :" + this.task.toString());
			
			task.setup(sipClient, callback);
			scheduler.enqueue(task);
			if(this.repeating)
			{
				DelayedTask timerTask = (DelayedTask) scheduler.obtain(org.dalvinix.timer.DelayedTask.class);
				timerTask.bind(scheduler, callback, sipClient);
				timerTask.enableRepeat(repeatInterval);
				// the task that runs now goes back to the pool; the next round runs its own
				timerTask.setup(scheduler.obtain(task.getClass()), repeatInterval);
				scheduler.enqueueTimer(timerTask);
			}
		}
	}
	
	public final void enableRepeat(Long interval)
	{
		this.repeating = true;
		this.repeatInterval = interval;
	}
	
	public final void bind(TaskScheduler scheduler, GroupCallManager client, RegistrationAgent sipClient)
	{
		this.scheduler = scheduler;
		this.callback = client;
		this.sipClient = sipClient;
	}
	
	@Override
	public final void recycle()
	{	
		// Only the repeat flag is cleared here; the other fields keep stale values until the next
		// bind and setup overwrite them.
		this.repeating = false;
		SipLog.debug("System.out", this.toString() + "is clean");
	}
}
