package org.presence.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Presence states from a NOTIFY: entity URI to status ("open", ...).
 */
public class GroupsListing {
	private Map<String, String> presenceMap = new HashMap<String, String>();

	public Map<String, String> getPresenceMap() {
		return presenceMap;
	}
}
