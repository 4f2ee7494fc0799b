/*
 * Poolable task that re-sends a SIP REGISTER through a RegistrationAgent whenever it is executed.
 */
package org.dalvinix.timer;

import org.wellador.util.RegistrationAgent;
import org.wellador.util.SipLog;

public class RegisterHeartbeatTask  implements Poolable
{
	private RegistrationAgent sipClient;
	
	@Override
	public final int setup(Object arg1, Object arg2)
	{
		// Only arg1 is read, and it must be a RegistrationAgent or the cast throws.
		sipClient = (RegistrationAgent) arg1;	
		return 0;
	}
	
	@Override
	public final void execute() 
	{
		SipLog.debug("System.out", "Send REGISTER heartbeat");
		sipClient.register(3600);
	}
	
	@Override
	public final void recycle()
	{	
	}
}
