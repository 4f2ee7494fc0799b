package org.presence.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XCAP directory document: which application usages the server holds for the user.
 */
public class XcapDirectory {
	public boolean hasResourceLists;
	public boolean hasPresRules;
	public boolean hasRlsServices;
	public boolean hasPocRules;
	public boolean hasPocGroups;
	public boolean resourceListsOk = true;
	public boolean presRulesOk = true;
	public boolean rlsServicesOk = true;
	public boolean pocRulesOk = true;
	public List<String> etags;
	public Map<String, String> headers;
	private Map<String, DirectoryService> services = new HashMap<String, DirectoryService>();

	public Map<String, DirectoryService> getServices() {
		return services;
	}
}
