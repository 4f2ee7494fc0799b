/*
 * Callbacks through which the contact and group changes pushed by the server are delivered, one
 * list at a time.
 */
package org.evdatix.tlv.agent;

/**
 * Contact list service interface.
 * 
 */
public interface ContactListListener {
	public void onContactAdded(final String name, final String addr);

	public void onContactRemoved(final String name, final String addr);
	
	public void onGroupMember(final String groupName, final String groupUrl, final String memberName, final String memberAddr);
	
	public void onListEnd();
}
