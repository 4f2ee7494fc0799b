package org.presence.model;

/**
 * A stored XCAP directory entry (document URI and the etag it had).
 */
public class GroupRecord {
	private long id;
	private String uri;
	private String name;
	private boolean added;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void markNew() {
		this.added = true;
	}
}
