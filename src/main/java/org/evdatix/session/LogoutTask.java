/*
 * Timer job that logs a message and then calls stopAll on the shared session agent.
 */
package org.evdatix.session;

import java.util.TimerTask;

import org.wellador.util.SipLog;

final class LogoutTask extends TimerTask
{
	private PocSessionAgent agent;
	
	LogoutTask(PocSessionAgent agent)
	{
		this.agent = agent;
	}
	
	@Override
	public void run()
	{
		SipLog.info("PoC", "Begin run canle timer...........");
		agent.stopAll();
	}

}
