package org.wellador.util;

/**
 * Callback interface for call events keyed by call id, covering connection, incoming, failure,
 * end, warnings, member presence and speech floor changes, plus a reset that carries no id.
 */
public interface SipEventListener 
{
	void onSpeechReceived(String callId, String speakerId, String speakerName);
	
	void onCallUpdate(String callId, String memberUri, boolean online);
	
	void onCallConnected(String callId);
	
	void onIncomingCall(String callId);
	
	void onCallFailed(String callId, String reason);
	
	void onCallEnded(String callId);
	
	void onCallWarning(String callId, String warning);
	
	void onSpeechStarted(String callId);
	
	void onSpeechStopped(String callId);
	
	void onReset();
}
