/*
 * Timer job that, on each run, asks the agent's client callback to check its subscription.
 */
package org.evdatix.session;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask
{
	private PocSessionAgent agent;
	
	KeepAliveTask(PocSessionAgent agent)
	{
		this.agent = agent;
	}
	
	@Override
	public void run()
	{
		agent.clientCallback.checkSubscription();
	}

}
