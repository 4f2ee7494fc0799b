package org.presence.model;

/**
 * One member of a PoC group.
 */
public class GroupMember {
	private String uri;
	private String displayName;

	public GroupMember(PocGroup group) {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
