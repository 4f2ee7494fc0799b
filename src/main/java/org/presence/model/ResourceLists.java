package org.presence.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's resource-lists document (the contact list).
 */
public class ResourceLists {
	public int entryCount;
	public Map<String, String> headers;
	private List<ListEntry> entries = new ArrayList<ListEntry>();

	public List<ListEntry> getEntries() {
		return entries;
	}
}
