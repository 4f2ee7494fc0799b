/*
 * Holds the per-call state of one SIP call. The call status is an int code from 0 to 6, which
 * stateName turns into a label for logs. The speech floor state can change only while the call
 * status is 3. A counter comes with change detection, and the retry and wait timers are created
 * fresh on each start call. The remaining fields are plain data for other code in the package to
 * read and fill.
 */
package org.wellador.util;

import java.util.Vector;

import org.quaroro.transport.UdpSender;
import org.dalvinix.core.call.SessionCallback;
import org.dalvinix.timer.TaskTimer;

public final class SipCall 
{
	protected SessionCallback endpoint;
	protected UdpSender rtcpSender;
	protected UdpSender rtpSender;
	protected String label;
	protected int rtcpPort;
	protected String callId;
	protected String remoteId;
	protected String mediaHost;
	protected Vector members;
	protected int counter = 0;
	// last value for previous counter
	private int lastCounter = -1;
	protected int rtpPort;
	protected int ssrc;
	protected int tlvSsrc;
	protected TaskTimer retryTimer;
	protected TaskTimer waitTimer;
	protected TaskTimer keepAliveTimer;
	protected TaskTimer sessionTimer;
	
	// Status of current call
	private int callStatus;
	// Status of speech for current call
	private FloorState speechStatus;
	
	public SipCall(SessionCallback endpoint, String remoteId, String mediaHost)
	{
		this.endpoint = endpoint;
		this.remoteId = remoteId;
		this.mediaHost = mediaHost;
		
		this.rtpPort = 0;
		this.members = null;		
		this.callStatus = 0;
		this.speechStatus = FloorState.SP_STATE_IDLE;
	
		this.ssrc = 0;
		this.tlvSsrc = 0;
	}
	
	/**
	 * Codes outside 0–6 give an empty name, so the log line simply shows a blank.
	 */
	private static String stateName(int status)
	{
		String ret = "";
		switch (status)
		{
		case 0:
			ret = "UA_STATE_IDLE";
			break;
		case 1:
			ret = "UA_STATE_INCOMING_CALL";
			break;
		case 2:
			ret = "UA_STATE_OUTGOING_CALL";
			break;
		case 3:
			ret = "UA_STATE_INCALL";
			break;
		case 4:
			ret = "UA_STATE_HOLD";
			break;
		case 5:
			ret = "UA_STATE_LISTEN";
			break;
		case 6:
			ret = "UA_STATE_OUTGOING_CALL_RINGING";
			break;
		default:
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Starts the retry timer for this call
	 * @param caller
	 */
	final void startRetryTimer(GroupCallManager caller)
	{
		// Each start builds a new timer keyed by remoteId and overwrites the field; stopRetryTimer
		// acts only on the latest one.
		retryTimer = new TaskTimer(
				2000L, 
				remoteId,
				caller);
		retryTimer.start();
	}
	
	/**
	 * Check current call status
	 * @return Current call status
	 */
	final int getCallStatus()
	{
		return this.callStatus;
	}
	// Is callStatus belonging to current call equals to expected parameter
	final boolean hasCallStatus(int status)
	{
		return (this.callStatus == status);
	}
	
	/**
	 * Change current call status for an on-going call
	 * @param status New call status
	 */
	final void setCallStatus(int status)
	{
		SipLog.info(GroupCallManager.userAgentTag, "ChangeCallStatus from " + stateName(callStatus) + " ==>" + stateName(status)); 
		this.callStatus = status;
	}
	
	/**
	 * Change speech status for an on-going call
	 * @param status
	 */
	final boolean changeSpeechStatus(FloorState status)
	{
		boolean ret = false;
		// Outside status 3 (UA_STATE_INCALL) the speech state is left unchanged and false is
		// returned without logging.
		if (this.callStatus == 3)
		{
			SipLog.info(GroupCallManager.userAgentTag, "changeSpeechStatus from " + this.speechStatus.toString()+ " ==>" + status.toString());
			// The change is logged even when the state is the same, but true is returned only when
			// it actually differs.
			if(this.speechStatus != status)
			{
				this.speechStatus = status;
				ret = true;
			}			
		}
			
		return ret;
	}

	final boolean hasCounterChanged()
	{
		boolean ret = false;
		// The first check after construction or reset reports a change (counter 0 vs lastCounter
		// -1) and stores 0, so the next check is false until counter moves.
		if (lastCounter != counter)
		{
			ret = true;
			lastCounter = counter;
		}
				
		return ret;
	}
	
	final void resetCounter()
	{
		counter = 0;
		lastCounter = -1;
	}
	
	final void stopRetryTimer()
	{
		if (retryTimer != null)
			retryTimer.stop();
	}
	
	final void startWaitTimer(GroupCallManager caller)
	{
		waitTimer = new TaskTimer(
				2500L,
				remoteId,
				caller);
		waitTimer.start();
	}
	
	final boolean isWaitTimerActive()
	{
		// A wait timer that was never started counts as inactive.
		return (waitTimer != null ? waitTimer.isRunning() : false);
	}
	
	final void stopWaitTimer()
	{
		if (waitTimer != null)
		{
			waitTimer.stop();
		}
	}
	
	final FloorState getSpeechStatus()
	{
		return speechStatus;
	}
}
