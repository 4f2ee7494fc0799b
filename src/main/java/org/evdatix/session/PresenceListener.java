package org.evdatix.session;

import org.presence.model.GroupsListing;

/**
 * POC PresenceAgent/XDMAgent callback
 * 
 */
public interface PresenceListener
{

	/**
	 * Notify the MMI with the presence states of the contacts
	 */
	public void onPresenceUpdate(GroupsListing members);
	
	public void onSessionEnd();
	

}
