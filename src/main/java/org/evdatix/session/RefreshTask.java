/*
 * Timer job that publishes and then resubscribes through the agent, passing 3600 to each.
 */
package org.evdatix.session;

import java.util.TimerTask;

import org.wellador.util.SipLog;

final class RefreshTask extends TimerTask
{
	private PocSessionAgent agent;
	
	RefreshTask(PocSessionAgent agent)
	{
		this.agent = agent;
	}
	
	@Override
	public void run()
	{
		try
		{
			agent.publish(3600);
			
			agent.subscribeSession.subscribe(3600);
		}
		catch (Exception e)
		{
			// A failing publish skips the subscribe; catching here keeps the exception from
			// escaping run and ending the Timer's thread.
			SipLog.errorNoThrowable("PSAgent", e.getLocalizedMessage());
		}

	}

}
