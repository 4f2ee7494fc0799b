package org.presence.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A PoC group document (list-service): URI, name, owner and members.
 */
public class PocGroup {
	public String uri;
	public String displayName;
	public String owner;
	public Map<String, String> headers;
	private List<GroupMember> members = new ArrayList<GroupMember>();

	public List<GroupMember> getMembers() {
		return members;
	}
}
