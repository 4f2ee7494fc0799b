package org.presence.model;

/**
 * One contact of a resource list.
 */
public class ListEntry {
	public String uri;
	public String displayName;

	public ListEntry(ResourceLists lists) {
	}
}
