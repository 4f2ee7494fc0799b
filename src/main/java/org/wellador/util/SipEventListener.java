package org.wellador.util;

public interface SipEventListener 
{
	void onCallStart(String callId, String remoteId, String callUri);
	
	void onCallUpdate(String callId, String remoteId, boolean bidir);
	
	void onCallEnd(String callId);
	
	void onRegistered(String result);
	
	void onCallInfo(String callId, String info);
	
	void onCallFailed(String errInfo);
	
	void onCallWarning(String callId, String warning);
	
	void onCallHold(String callId);
	
	void onCallResume(String callId);
	
	void onReset();
}
