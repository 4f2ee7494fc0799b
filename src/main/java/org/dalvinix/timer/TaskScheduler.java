/*
 * Runs a single worker thread that executes pooled objects from a work queue and, when that queue
 * is idle, from a timer queue. initialize must run first because it creates the queues and the
 * pool map. fillPool must register a class before obtain can hand out its instances. The pool is
 * keyed by class name. Every executed object is recycled and returned to its class's pool after
 * execute, so callers must not keep using it.
 */
package org.dalvinix.timer;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.wellador.util.SipLog;

public final class TaskScheduler extends Thread
{
	private Map pool;	
	private Vector workQueue;
	private Vector timerQueue;
	private boolean running = false;
	
	private synchronized void returnToPool(Poolable obj)
	{		
		if(obj == null) 
		{
			SipLog.errorNoThrowable("System.out", "putObjectToPool null object");
			return;
		}
		// Recycle runs before reinsertion so the object leaves with its state reset.
		obj.recycle();
		
		Vector v = (Vector) this.pool.get(obj.getClass().getName());
		v.add(obj);
		SipLog.debug("System.out", "putObjectToPool:" + obj.toString());
	}
	
	public final synchronized Poolable obtain(Class clazz)
	{
		Poolable object = null;
		
		if (this.pool.containsKey(clazz.getName())) 
		{
			Vector v = (Vector) this.pool.get(clazz.getName());
			// An empty pool grows by one new instance, which the next lines take straight back
			// out, so callers always receive an object that passed through the pool's list.
			if (v.isEmpty()) 
			{
				try 
				{
					object = (Poolable) clazz.newInstance();
					v.add(object);
				} 
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} 
				catch (InstantiationException e) 
				{
					e.printStackTrace();
				}
			} 

			object = (Poolable) v.firstElement();
			v.remove(0);
		} 
		else
		{
			object = null;
			SipLog.errorNoThrowable("System.out", "not initialized");
		}
		
		return object;
	}
	
	public final void shutdown() 
	{
		running = false;
		// Notifying wakes a run loop blocked in wait so it sees running is false without waiting
		// out the full second.
		synchronized (workQueue) {
			workQueue.notifyAll();
		}
	}
	
	
	public final synchronized void fillPool(Class clazz, int num) 
	{
		Vector v;
		if (this.pool.containsKey(clazz.getName())) 
		{
			v = (Vector) this.pool.get(clazz.getName());
		} 
		else
		{
			v = new Vector();
			this.pool.put(clazz.getName(), v);
		}

		// An instantiation failure stops the loop; instances already made stay in the pool.
		for (int i = 0; i < num; i++) 
		{
			try
			{
				Poolable obj = (Poolable) clazz.newInstance();
				v.add(obj);
			} 
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				break;
			} 
			catch (InstantiationException e)
			{
				e.printStackTrace();
				break;
			}
		}
	}
	
	public final boolean enqueue(Poolable obj) 
	{
		if(obj == null)
		{
			SipLog.errorNoThrowable("System.out", "putObjectToQueue null object");
			return false;
		}
		
		synchronized(workQueue)
		{
			workQueue.add(obj);
			workQueue.notifyAll();
		}
		SipLog.debug("System.out", "putObjectToQueue:" + obj.toString());
		return true;
	}
	
	public final void initialize()
	{
		if (!this.running)
		{
			this.running = true;
			this.workQueue = new Vector();
			this.pool = new HashMap();
			this.timerQueue = new Vector();
		}
	}
	
	public final boolean enqueueTimer(Poolable obj)
	{
		if(obj == null)
		{
			SipLog.errorNoThrowable("System.out", "putObjectToTimeQueue null object");
			return false;
		}
		
		timerQueue.add(obj);
		SipLog.debug("System.out", "putObjectToTimeQueue:" + obj.toString());
		
		return true;
	}
	
	@Override
	public final void run()
	{
		while(running)
		{			
			Poolable objJob;
			synchronized (workQueue)
			{
				// The wait is capped at 1000 ms, so with no work arriving the timer queue is
				// polled about once a second.
				if (workQueue.size() == 0)
				{
					try
					{
						workQueue.wait(1000L);
					}
					catch (InterruptedException ex)
					{	
						SipLog.errorNoThrowable("System.out", ex.getStackTrace().toString());
						break;
					}
				}
			}
			// check if has been shutdown
			if(!running)
			{
				break;
			}
			// either an object is in the queue, or
			// timer expired and no object in the queue
			if (workQueue.size() == 0)
			{
				SipLog.debug("System.out", "1 s expired, check timer queue");
				if(timerQueue.size() == 0)
				{
					continue;
				}else
				{
					SipLog.debug("System.out", "run timer");
					// Only the head timer entry runs per idle pass. A DelayedTask that is not yet
					// due re-queues a copy at the tail, so with three pending timers each is
					// checked about every third idle second.
					objJob = (Poolable) timerQueue.firstElement();
					timerQueue.remove(0);
					if(objJob != null) 
					{
						objJob.execute();
						returnToPool(objJob);
					}
				}
			} else
			{
				// Queued work always takes priority; timers are looked at only on a pass where the
				// work queue was empty.
				objJob = (Poolable) workQueue.firstElement();
				workQueue.remove(0);
				if(objJob != null) 
				{
					objJob.execute();
					returnToPool(objJob);
				}
			}
		}
	}
}
