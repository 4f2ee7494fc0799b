package org.presence.model;

/**
 * One document of a directory folder: its URI and etag.
 */
public class ServiceEntry {
	private String uri;
	private String etag;

	public ServiceEntry(DirectoryService service) {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}
}
