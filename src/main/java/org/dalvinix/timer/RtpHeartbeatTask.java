/*
 * Poolable task that tells a GroupCallManager to send its heartbeat whenever executed.
 */
package org.dalvinix.timer;

import org.wellador.util.GroupCallManager;
import org.wellador.util.SipLog;

public class RtpHeartbeatTask  implements Poolable
{
	private GroupCallManager session;
	
	@Override
	public final int setup(Object arg1, Object arg2)
	{
		// Only arg2 is read; arg1 is ignored, unlike the register task, which reads arg1.
		session = (GroupCallManager) arg2;	
		return 0;
	}
	
	@Override
	public final void execute()
	{
		SipLog.debug("System.out","Send SIP/RTP/RTCP heartbeat");
		session.sendHeartbeat();
	}
	
	@Override
	public final void recycle()
	{
	}
}
