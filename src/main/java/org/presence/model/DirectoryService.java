package org.presence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder (auid) of the XCAP directory with its documents.
 */
public class DirectoryService {
	private String auid;
	private String errorCode;
	private List<ServiceEntry> entries = new ArrayList<ServiceEntry>();

	public DirectoryService(XcapDirectory directory) {
	}

	public String getAuid() {
		return auid;
	}

	public void setAuid(String auid) {
		this.auid = auid;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<ServiceEntry> getEntries() {
		return entries;
	}
}
