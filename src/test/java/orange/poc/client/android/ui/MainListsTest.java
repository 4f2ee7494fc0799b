package orange.poc.client.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Main's lists: the three tabs, their highlight, the filter, selecting contacts, and their refresh from the servers. */
public class MainListsTest extends WithStandIns {
	/** What the list of the current tab shows, row by row. */
	static List<String> rows(Main main) {
		return items(list(main));
	}

	static ListView list(Main main) {
		return (ListView) main.findViewById(R.id.main_list_view);
	}

	/** The row view of the current tab's list at this position, as the list draws it. */
	static View row(Main main, int position) {
		return list(main).getAdapter().getView(position, null, list(main));
	}

	/** The presence level of a contact row: 1 online, 2 offline, 3 and 4 the same when blocked. */
	static int level(Main main, int position) {
		return row(main, position).findViewById(R.id.presence_item_status).getBackground().getLevel();
	}

	/** Picks an item of a menu dialog, as a tap on it does. */
	static void pick(AlertDialog menu, int item) {
		shadowOf(menu).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/** Selects the options menu item; returns the dialog it opens. */
	static AlertDialog menu(Main main, int item) {
		shadowOf(main).clickMenuItem(item);
		return latest();
	}

	/** Taps the rows of these contacts in a dialog's contact list. */
	static void choose(AlertDialog dialog, String... names) {
		ListView list = (ListView) shadowOf(dialog).getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Arrays.asList(names).contains(list.getAdapter().getItem(i).toString())) {
				tap(list, i);
			}
		}
	}

	/** Types the filter text and waits for the list to show these rows. */
	static void filter(Main main, String text, String... rows) throws InterruptedException {
		((TextView) main.findViewById(R.id.filter_edittext)).setText(text);
		waitFor("rows for " + text, () -> rows(main).equals(Arrays.asList(rows)));
	}

	@Test
	public void contactsTabShowsTheContactListFromTheDatabase() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		Main main = loginSynced(ME);
		main.findViewById(R.id.group_button).performClick();
		main.findViewById(R.id.contact_button).performClick();
		assertEquals(Arrays.asList("Bob", "Carol"), rows(main));
		assertEquals(BOB + "@ptt.com", ((ContactModel) list(main).getAdapter().getItem(0)).number);
		assertEquals(BOB, ((TextView) row(main, 0).findViewById(R.id.presence_item_summary)).getText().toString());
		assertEquals(2, level(main, 0));
		assertEquals(View.VISIBLE, list(main).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.contact_call_button).getVisibility());
	}

	@Test
	public void groupsTabShowsTheGroupsFromTheDatabase() throws Exception {
		serverGroup(BOB, "100", "Team", "Owner", BOB, "Me", ME);
		serverGroup(ME, "200", "Family", "Owner", ME);
		Main main = loginSynced(ME);
		main.findViewById(R.id.group_button).performClick();
		assertEquals(Arrays.asList("Family", "Team"), rows(main));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.contact_call_button).getVisibility());
	}

	@Test
	public void activeCallsTabListsTheCallsAndOpensOne() throws Exception {
		String team = serverGroup(BOB, "100", "Team", "Owner", BOB, "Me", ME);
		Main main = loginSynced(ME);
		assertTrue(stubs.poc.ring(BOB, team));
		waitFor("the incoming call", () -> service.getGroups().containsKey(team));
		main.findViewById(R.id.talk_button).performClick();
		assertEquals(Arrays.asList("Team"), rows(main));
		tap(list(main), 0);
		Intent talk = shadowOf(main).getNextStartedActivity();
		assertEquals(Talk.class.getName(), talk.getComponent().getClassName());
		assertEquals(team, talk.getStringExtra("groupUrl"));
	}

	@Test
	public void focusAndTabClicksHighlightTheTabButtons() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View contacts = main.findViewById(R.id.contact_button);
		View groups = main.findViewById(R.id.group_button);
		View calls = main.findViewById(R.id.talk_button);
		groups.requestFocus();
		assertEquals(Arrays.asList(1, 2, 0), levels(contacts, groups, calls));
		groups.performClick();
		assertEquals(Arrays.asList(0, 1, 0), levels(contacts, groups, calls));
		calls.requestFocus();
		assertEquals(Arrays.asList(0, 1, 2), levels(contacts, groups, calls));
		contacts.requestFocus();
		assertEquals(Arrays.asList(2, 1, 0), levels(contacts, groups, calls));
		calls.performClick();
		assertEquals(Arrays.asList(0, 0, 1), levels(contacts, groups, calls));
	}

	@Test
	public void filterKeepsTheRowsWhoseNameOrAWordOfItStartsWithTheText() throws Exception {
		serverContacts(ME, "Bob Smith", BOB, "Carol", CAROL, "bert", "13800000004");
		serverGroup(ME, "200", "Smiths", "Owner", ME);
		Main main = loginSynced(ME);
		filter(main, "B", "Bob Smith", "bert");
		filter(main, "smi", "Bob Smith");
		main.findViewById(R.id.group_button).performClick();
		waitFor("groups filtered", () -> rows(main).equals(Arrays.asList("Smiths")));
		filter(main, "x");
		filter(main, "", "Smiths");
		main.findViewById(R.id.contact_button).performClick();
		assertEquals(Arrays.asList("Bob Smith", "Carol", "bert"), rows(main));
	}

	@Test
	public void tappingAContactSelectsItAndTappingAgainUnselectsIt() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		Main main = loginSynced(ME);
		View bob = row(main, 0);
		list(main).performItemClick(bob, 0, 0);
		tap(list(main), 1);
		assertEquals(Arrays.asList("Bob", "Carol"), names(main.contactAdapter.getSelectedItems()));
		assertTrue(((CheckBox) bob.findViewById(R.id.presence_item_checkbox)).isChecked());
		list(main).performItemClick(bob, 0, 0);
		assertEquals(Arrays.asList("Carol"), names(main.contactAdapter.getSelectedItems()));
		assertFalse(((CheckBox) bob.findViewById(R.id.presence_item_checkbox)).isChecked());
	}

	@Test
	public void listsFollowTheServersGroupsAndPresence() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		serverGroup(BOB, "100", "Team", "Owner", BOB, "Me", ME);
		Main main = login(ME, "pw");
		main.findViewById(R.id.group_button).performClick();
		assertEquals(Arrays.asList(), rows(main));
		assertEquals(View.GONE, list(main).getVisibility());
		waitFor("the server's groups", () -> rows(main).equals(Arrays.asList("Team")));
		assertEquals(View.VISIBLE, list(main).getVisibility());
		main.findViewById(R.id.contact_button).performClick();
		assertEquals(Arrays.asList(2, 2), Arrays.asList(level(main, 0), level(main, 1)));
		stubs.poc.online(BOB);
		waitFor("Bob online", () -> level(main, 0) == 1);
		assertEquals(2, level(main, 1));
		stubs.poc.offline(BOB);
		waitFor("Bob offline", () -> level(main, 0) == 2);
	}

	static List<Integer> levels(View... views) {
		List<Integer> levels = new ArrayList<Integer>();
		for (View v : views) {
			levels.add(v.getBackground().getLevel());
		}
		return levels;
	}
}
