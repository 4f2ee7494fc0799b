/*
 * Timer task that tears down the current group's call, resets the listener and cancels the pending
 * timer.
 */
package org.wellador.util;

import java.util.TimerTask;

/**
 * 释放句柄任务
 * 
 */
final class CleanupTask extends TimerTask 
{	
	private GroupCallManager session;
	
	CleanupTask(GroupCallManager session) {
		this.session = session;
	}

	public final void run() {
		// 释放句柄
		if (session.groups.containsKey(session.currentGroup)) {			
			SipCall call = (SipCall) session.groups.get(session.currentGroup);
			session.releaseFloor(call.remoteId);
			session.removeCall(call.remoteId);
		} 

		// 恢复状态
		session.listener.onReset();
		
		// 取消定时器
		if (session.pendingTimer != null) {
			// Clearing the field after cancel leaves no reference to the cancelled timer.
			session.pendingTimer.cancel();
			session.pendingTimer = null;
		}
	}
}
