package orange.poc.client.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.ui.WithStandIns;

import org.junit.Test;

/** The directory sync PoCEngineImpl runs after login, against the stand-in XCAP server, as seen in the database. */
public class DirectorySyncTest extends WithStandIns {
	/** "name number" of each contact or member, "name code" of each group. */
	static List<String> rows(List<?> list) {
		List<String> rows = new ArrayList<String>();
		for (Object row : list) {
			rows.add(row instanceof GroupModel ? ((GroupModel) row).name + " " + ((GroupModel) row).code
					: ((ContactModel) row).name + " " + ((ContactModel) row).number + (((ContactModel) row).blocked ? " blocked" : ""));
		}
		return rows;
	}

	@Test
	public void firstSyncStoresTheServersContactsBlocksGroupsAndMembers() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		stubs.put("org.openmobilealliance.poc-rules", "sip:" + ME + "@ptt.com", "pocrules", "<ruleset><rule id=\"reject\"><conditions><identity>"
				+ "<one id=\"sip:" + CAROL + "@ptt.com\"></one></identity></conditions></rule></ruleset>");
		String team = serverGroup(BOB, "100", "Team", "Owner", BOB, "Me", ME, "Dan", "13800000004");
		serverGroup(CAROL, "200", "Theirs", "Owner", CAROL);
		loginSynced(ME);
		assertEquals(Arrays.asList("Bob " + BOB + "@ptt.com", "Carol " + CAROL + "@ptt.com blocked"), rows(db().getContacts()));
		assertEquals(Arrays.asList("Team " + team), rows(db().getGroupList()));
		assertEquals(Arrays.asList("Me " + ME + "@ptt.com", "Bob " + BOB + "@ptt.com", "Dan 13800000004@ptt.com"),
				rows(db().getGroupMembers(team)));
	}

	@Test
	public void nextSyncUpdatesAddsAndDeletesExactlyTheChangedGroups() throws Exception {
		serverContacts(ME, "Bob", BOB);
		String changed = serverGroup(BOB, "100", "Team", "Owner", BOB, "Me", ME);
		String deleted = serverGroup(BOB, "200", "Old", "Owner", BOB, "Me", ME);
		String same = serverGroup(CAROL, "300", "Same", "Owner", CAROL, "Me", ME, "Robert", BOB);
		loginSynced(ME);
		// the first sync names members after the contacts; a group fetched again keeps the other names of its document
		assertEquals("Bob", db().findGroupMember(same, BOB + "@ptt.com").name);

		serverGroup(BOB, "100", "Team 2", "Owner", BOB, "Me", ME, "Carol", CAROL);
		stubs.put("org.openmobilealliance.poc-groups", "sip:" + BOB + "@ptt.com", "200&" + BOB, null);
		String added = serverGroup(CAROL, "400", "New", "Owner", CAROL, "Me", ME);
		login(ME, "pw" + ME);
		waitFor("the added group's members", () -> db().getGroupMembers(added).size() == 2);
		assertEquals(Arrays.asList("New " + added, "Same " + same, "Team 2 " + changed), rows(db().getGroupList()));
		assertEquals(Arrays.asList("Me " + ME + "@ptt.com", "Bob " + BOB + "@ptt.com", "Carol " + CAROL + "@ptt.com"),
				rows(db().getGroupMembers(changed)));
		assertTrue(db().getGroupMembers(deleted).isEmpty());
		assertEquals("Bob", db().findGroupMember(same, BOB + "@ptt.com").name);
		assertEquals(3, db().listGroups().size());
		assertFalse(db().getGroupMembers(same).isEmpty());
	}
}
