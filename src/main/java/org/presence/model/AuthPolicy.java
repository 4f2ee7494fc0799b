package org.presence.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The poc-rules document: the rejected (blocked) identities.
 */
public class AuthPolicy {
	public Map<String, String> headers;
	private List<AuthRule> rules = new ArrayList<AuthRule>();

	public List<AuthRule> getRules() {
		return rules;
	}
}
