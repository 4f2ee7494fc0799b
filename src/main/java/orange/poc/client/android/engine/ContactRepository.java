package orange.poc.client.android.engine;

import java.util.List;
import java.util.Vector;

import orange.poc.client.android.domain.GroupModel;

import org.presence.model.PocGroup;

public abstract interface ContactRepository {
	/**
	 * Adds a contact to a stored group; returns the XCAP status
	 */
	public abstract int addGroupMember(PocGroup group);

	/**
	 * Uploads the contacts' new names; returns those that failed
	 */
	public abstract List renameContacts(List contacts);

	/**
	 * Starts an ad-hoc call to the numbers
	 */
	public abstract boolean sendAdhoc(String uri,
			Vector numbers);

	/**
	 * Uploads and stores new contacts; returns those not added
	 */
	public abstract List addContacts(List contacts);

	/**
	 * Registers with the PoC server
	 */
	public abstract void start();

	/**
	 * Invites the numbers into the call
	 *
	 */
	public abstract boolean inviteToCall(String groupUri,
			Vector numbers);

	/**
	 * Deletes the contacts on the server and here; returns those not deleted
	 *
	 */
	public abstract List deleteContacts(List contacts);

	/**
	 * Stops registration, calls, timers and threads
	 */
	public abstract void shutdown();

	/**
	 * Logs out of the PoC session
	 */
	public abstract void logout();

	/**
	 * Creates a group owned by the number, on the server and here
	 */
	public abstract GroupModel createGroup(String name,
			String ownerNumber);

	/**
	 * Renames a group; returns the XCAP status
	 */
	public abstract int renameGroup(String groupUri,
			String name);

	/**
	 * Calls the group
	 *
	 */
	public abstract void callGroup(String groupUri);

	/**
	 * Removes a member from a group; returns the XCAP status
	 */
	public abstract int removeGroupMember(String number,
			String groupUri);

	/**
	 * Accepts the group's incoming call
	 */
	public abstract boolean joinGroup(String groupUri);

	/**
	 * Cancels the outgoing call
	 */
	public abstract void cancelCall();

	/**
	 * Leaves the group's call
	 */
	public abstract void leaveGroup(String groupUri);

	/**
	 * Asks for the floor
	 */
	public abstract void sendSpeech(String groupUri);

	/**
	 * Releases the floor
	 */
	public abstract void releaseFloor(String groupUri);

	/**
	 * Subscribes to the call's member list
	 */
	public abstract void subscribeGroupMembers(String groupUri);

	/**
	 * Marks the phone-book numbers that have an account
	 */
	public abstract void refreshContacts();

	/**
	 * Deletes a group on the server and here; returns the XCAP status
	 */
	public abstract int deleteGroup(String groupUri);

	/**
	 * Blocks a contact
	 */
	public abstract boolean blockContact(String number);

	/**
	 * Unblocks a contact
	 */
	public abstract boolean unblockContact(String number);

	/**
	 * Whether a call with the group is on
	 */
	public abstract boolean hasCall(String groupUri);
}
