package orange.poc.client.android.service;

import android.content.res.Resources;

import org.presence.model.GroupsListing;

/**
 * The callback object to handle events sent by the PoC client.
 */
public interface ServiceCallback {

	/**
	 * Notifies that the local user has started to speak to the group.
	 * @param url is the presence URI of the group.
	 */
	public void onStartSpeech(String url);
	
	/**
	 * Notifies that a speech request to the group has failed.
	 * @param groupUrl is the presence URI of the group.
	 * @param reason is the failure message.
	 */
	public void onSpeechFailed(String groupUrl, String reason);
	
	
	/**
	 * Notifies that another party is speaking to the group.
	 * @param groupUrl is the presence URI of the group.
	 * @param fromUrl is the presence URI of other party.
	 * @param name is the displayed name.
	 */
	public void onSpeechReceived(String groupUrl, String fromUrl, String name);
	
	
	/**
	 * Notifies that the member status of a group has changed.
	 * @param groupUrl is the URI of the group.
	 * @param memberUrl is the URI of the member.
	 * @param join indicates the member joins or exits.
	 */
	public void onGroupMemberChanged(String groupUrl, String memberUrl, boolean join);
	
	/**
	 * Notifies that the online status of groups has changed.
	 * @param group indicates a list of groups.
	 */
	public void onPresenceChanged(GroupsListing group);
	
	
	/**
	 * Notifies the user that his group list has been changed.
	 */
	public void onGroupListUpdated(boolean manually);
	
	
	/**
	 * Notifies the login status.
	 * @param success indicates the result.
	 * @param message login failure response.
	 */
	public void onLoginResult(boolean success, String message);
	
	
	/**
	 * Notifies the group call result.
	 * @param success indicates the result.
	 * @param groupUrl presence URI of the group.
	 * @param response the response string.
	 */
	public void onGroupCallResult(boolean success, String groupUrl, String response);
	
	
	
	/**
	 * Notifies that the other party has stopped speaking to the group.
	 * @param url is the presence URI of the group.
	 */
	public void onStopSpeech(String url);
	
	
	/**
	 * Notifies that the user has logged out.
	 */
	public void onLogout();
	
	
	/**
	 * Notifies that a call is cancelled.
	 */
	public void onCallCancelled();
	
	
	/**
	 * Notifies that a call is incoming.
	 */
	public void onIncomingCall(String requestId);
	
	
	public void onLeaveCall(String url);
	
	public Resources getAppResources();
}
