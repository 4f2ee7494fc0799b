package org.presence.model;

/**
 * One identity of the reject rule.
 */
public class AuthRule {
	private String uri;

	public AuthRule(AuthPolicy policy) {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
