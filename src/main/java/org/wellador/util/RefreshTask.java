/*
 * Timer task that sends a heartbeat through the group call manager each time it runs.
 */
package org.wellador.util;

import java.util.TimerTask;

/**
 * 心跳检测任务
 * 
 */
final class RefreshTask extends TimerTask 
{	
	private GroupCallManager session;
	
	RefreshTask(GroupCallManager session) {
		this.session = session;
	}

	public final void run() {
		session.sendHeartbeat();
	}
}
