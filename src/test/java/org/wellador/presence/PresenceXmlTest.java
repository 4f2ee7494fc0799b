package org.wellador.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orange.poc.client.android.testing.PocTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.presence.model.AuthPolicy;
import org.presence.model.GroupMember;
import org.presence.model.ListEntry;
import org.presence.model.PocGroup;
import org.presence.model.ResourceLists;
import org.presence.model.ServiceEntry;
import org.presence.model.XcapDirectory;

@RunWith(PocTestRunner.class)
public class PresenceXmlTest {
	@Test
	public void buildsAndParsesEachDocumentTheXcapClientSendsAndReads() {
		ResourceLists lists = new ResourceLists();
		for (String[] contact : new String[][] { { "Bob", "13800000002@ptt.com" }, { "Carol", "13800000003@ptt.com" } }) {
			ListEntry entry = new ListEntry(lists);
			entry.displayName = contact[0];
			entry.uri = contact[1];
			lists.getEntries().add(entry);
		}
		String xml = PresenceXml.buildResourceListsXml(lists);
		assertTrue(xml.contains("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list name=\"oma_allcontacts\">"));
		ResourceLists read = PresenceXml.parseResourceLists(xml);
		assertEquals(2, read.entryCount);
		assertEquals("sip:13800000003@ptt.com", read.getEntries().get(1).uri);
		assertEquals("Carol", read.getEntries().get(1).displayName);

		PocGroup group = new PocGroup();
		group.uri = "1700000000000&13800000001@ptt.com";
		group.displayName = "Team";
		group.owner = "13800000001@ptt.com";
		xml = PresenceXml.buildGroupXml(group);
		assertTrue(xml.contains("<list-service uri=\"sip:1700000000000&amp;13800000001@ptt.com\"><display-name>Team</display-name>"));
		// a member as XcapClient.addGroupMember puts it into the list
		xml = xml.replace("</list>", "<entry uri=\"sip:13800000002@ptt.com\" xmlns:rl=\"urn:ietf:params:xml:ns:resource-lists\">"
				+ "<rl:display-name>Bob</rl:display-name></entry></list>");
		PocGroup readGroup = PresenceXml.parseGroup(xml);
		assertEquals("sip:1700000000000&amp;13800000001@ptt.com", readGroup.uri);
		assertEquals("Team", readGroup.displayName);
		List<String> members = new ArrayList<String>();
		for (GroupMember member : readGroup.getMembers()) {
			members.add(member.getDisplayName() + " " + member.getUri());
		}
		assertEquals(Arrays.asList("Owner 13800000001@ptt.com", "Bob 13800000002@ptt.com"), members);

		XcapDirectory directory = PresenceXml.parseDirectory("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<xcap-directory xmlns=\"urn:oma:xml:xdm:xcap-directory\"><folder auid=\"org.openmobilealliance.poc-groups\">"
				+ "<entry uri=\"http://h/services/org.openmobilealliance.poc-groups/users/sip:b@ptt.com/1&amp;b\" etag=\"e7\"/></folder>"
				+ "<folder auid=\"resource-lists\"><entry uri=\"http://h/services/resource-lists/users/sip:a@ptt.com/index\" etag=\"e2\"/>"
				+ "</folder><folder auid=\"org.openmobilealliance.pres-rules\"><error-code>404</error-code></folder></xcap-directory>");
		assertEquals(Arrays.asList(true, true, true, false, false), Arrays.asList(directory.hasPocGroups, directory.hasResourceLists,
				directory.hasPresRules, directory.hasPocRules, directory.hasRlsServices));
		assertTrue(directory.resourceListsOk);
		assertFalse(directory.presRulesOk);
		ServiceEntry entry = directory.getServices().get("org.openmobilealliance.poc-groups").getEntries().get(0);
		assertEquals("http://h/services/org.openmobilealliance.poc-groups/users/sip:b@ptt.com/1&b", entry.getUri());
		assertEquals("e7", entry.getEtag());

		// the poc-rules document as the XCAP server keeps it after XcapClient.addRejectedContact
		String rules = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ruleset xmlns=\"urn:ietf:params:xml:ns:common-policy\">\r\n"
				+ "\t<rule id=\"accept\">\r\n\t\t<conditions>\r\n\t<other-identity>\r\n\t</other-identity>\r\n</conditions>\r\n\t</rule>\r\n"
				+ "\t<rule id=\"reject\">\r\n\t\t<conditions>\r\n\t\t<identity><one id=\"sip:13800000003@ptt.com\"></one>"
				+ "<one id=\"sip:13800000004@ptt.com\"></one></identity></conditions>\r\n\t</rule>\r\n</ruleset>";
		AuthPolicy policy = PresenceXml.parseAuthPolicy(rules);
		assertEquals("13800000003@ptt.com", policy.getRules().get(0).getUri());
		assertEquals("13800000004@ptt.com", policy.getRules().get(1).getUri());
		// rules with an accept rule only, as another client may have uploaded them
		String acceptOnly = rules.substring(0, rules.indexOf("\t<rule id=\"reject\">")) + "</ruleset>";
		assertTrue(PresenceXml.parseAuthPolicy(acceptOnly).getRules().isEmpty());
	}
}
