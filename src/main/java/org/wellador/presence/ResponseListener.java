/*
 * Callback contract with four methods, each receiving one kind of model object: a directory,
 * resource lists, an auth policy or a groups listing.
 */
package org.wellador.presence;

import org.presence.model.AuthPolicy;
import org.presence.model.GroupsListing;
import org.presence.model.ResourceLists;
import org.presence.model.XcapDirectory;

public interface ResponseListener {
	
	public void onDirectory(XcapDirectory xd);
	public void onResourceLists(ResourceLists rls);
	public void onAuthPolicy(AuthPolicy ap);
	public void onGroups(GroupsListing grl);
	
}
