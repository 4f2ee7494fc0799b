package orange.poc.client.android.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static orange.poc.client.android.ui.MainListsTest.choose;
import static orange.poc.client.android.ui.MainListsTest.list;
import static orange.poc.client.android.ui.MainListsTest.menu;
import static orange.poc.client.android.ui.MainListsTest.pick;
import static orange.poc.client.android.ui.MainListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.GroupModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** Main's group jobs and options menu: group menus, members, new group, settings, logout. */
public class MainGroupJobsTest extends WithStandIns {
	String groupDoc(String owner, String uri) {
		return stubs.document("org.openmobilealliance.poc-groups", "sip:" + owner + "@ptt.com", uri.substring(0, uri.indexOf('@')));
	}

	/** Opens the groups tab and taps the group's row; returns the menu it opens. */
	static AlertDialog groupMenu(Main main, String name) {
		main.findViewById(R.id.group_button).performClick();
		int position = rows(main).indexOf(name);
		tap(list(main), position);
		return latest();
	}

	static List<String> items(AlertDialog dialog) {
		return names(Arrays.asList(shadowOf(dialog).getItems()));
	}

	/** The rows of the member list of a group members dialog. */
	static ListView members(AlertDialog dialog) {
		return (ListView) dialog.findViewById(R.id.member_list_view);
	}

	@Test
	public void ownerGetsTheOwnersGroupMenuAndMembersTheMembersMenu() throws Exception {
		serverGroup(ME, "100", "Mine", "Owner", ME);
		serverGroup(BOB, "200", "Bobs", "Owner", BOB, "Me", ME);
		Main main = loginSynced(ME);
		assertEquals(Arrays.asList("Start talk", "Edit group", "Group members", "Delete group"), items(groupMenu(main, "Mine")));
		AlertDialog menu = groupMenu(main, "Bobs");
		assertEquals(Arrays.asList("Start talk", "Group members"), items(menu));
		longPress(list(main), 1);
		assertEquals("Mine", rows(main).get(1));
		assertEquals(4, shadowOf(latest()).getItems().length);
	}

	@Test
	public void ownersMenuStartsATalkRenamesAndDeletesTheGroup() throws Exception {
		String mine = serverGroup(ME, "100", "Mine", "Owner", ME, "Bob", BOB);
		serverGroup(ME, "300", "Other", "Owner", ME);
		Main main = loginSynced(ME);
		stubs.poc.online(BOB);
		pick(groupMenu(main, "Mine"), 0);
		Intent talk = shadowOf(main).peekNextStartedActivity();
		assertEquals(1, talk.getIntExtra("callType", 0));
		assertEquals(mine, ((GroupModel) talk.getParcelableExtra("callData")).code);
		next(main, Talk.class);
		waitFor("the group call", () -> stubs.poc.participants(mine).containsAll(Arrays.asList(ME, BOB)));

		pick(groupMenu(main, "Mine"), 1);
		AlertDialog form = latest();
		type(form.getWindow(), R.id.contact_groupname_edit, "");
		press(form, BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.error_group_name_required), error(form.getWindow(), R.id.contact_groupname_edit));
		type(form.getWindow(), R.id.contact_groupname_edit, "Ours");
		press(form, BUTTON_POSITIVE);
		assertTrue(groupDoc(ME, mine).contains("<display-name>Ours</display-name>"));
		assertEquals("Ours", db().getGroupName(mine));
		assertEquals(Arrays.asList("Other", "Ours"), rows(main));

		pick(groupMenu(main, "Ours"), 3);
		assertEquals("Delete group Ours?", message());
		press(latest(), BUTTON_POSITIVE);
		assertNull(groupDoc(ME, mine));
		assertNull(db().getGroupName(mine));
		assertTrue(db().getGroupMembers(mine).isEmpty());
		assertEquals(Arrays.asList("Other"), rows(main));
	}

	@Test
	public void membersMenuStartsATalkAndShowsTheMembers() throws Exception {
		String bobs = serverGroup(BOB, "200", "Bobs", "Owner", BOB, "Me", ME, "Carol", CAROL);
		Main main = loginSynced(ME);
		pick(groupMenu(main, "Bobs"), 0);
		Intent talk = shadowOf(main).getNextStartedActivity();
		assertEquals(Talk.class.getName(), talk.getComponent().getClassName());
		assertEquals(bobs, ((GroupModel) talk.getParcelableExtra("callData")).code);

		pick(groupMenu(main, "Bobs"), 1);
		AlertDialog dialog = latest();
		assertEquals(Arrays.asList("Me", "Owner", "Carol"), items(members(dialog)));
		assertFalse(dialog.getButton(BUTTON_NEUTRAL).isShown());
		tap(members(dialog), 2);
		assertEquals(dialog, latest());
	}

	@Test
	public void ownerRemovesAMemberAndAddsContactsToTheGroup() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		String mine = serverGroup(ME, "100", "Mine", "Owner", ME, "Bob", BOB);
		Main main = loginSynced(ME);
		pick(groupMenu(main, "Mine"), 2);
		AlertDialog dialog = latest();
		assertEquals(Arrays.asList("Owner", "Bob"), items(members(dialog)));
		tap(members(dialog), 1);
		pick(latest(), 0);
		assertFalse(groupDoc(ME, mine).contains(BOB));
		assertEquals(Arrays.asList("Owner"), names(db().getGroupMembers(mine)));
		assertEquals(Arrays.asList("Owner"), items(members(dialog)));

		press(dialog, BUTTON_NEUTRAL);
		AlertDialog contacts = latest();
		choose(contacts, "Bob", "Carol");
		press(contacts, BUTTON_POSITIVE);
		assertTrue(groupDoc(ME, mine).contains("<entry uri=\"sip:" + CAROL + "@ptt.com\""));
		assertTrue(groupDoc(ME, mine).contains("<entry uri=\"sip:" + BOB + "@ptt.com\""));
		assertEquals(Arrays.asList("Owner", "Bob", "Carol"), names(db().getGroupMembers(mine)));
		assertEquals(Arrays.asList("Owner", "Bob", "Carol"), items(members(latest())));
	}

	@Test
	public void newGroupFormRefusesEmptyAndOverlongNamesThenCreatesTheGroup() throws Exception {
		Main main = loginSynced(ME);
		main.findViewById(R.id.group_button).performClick();
		AlertDialog form = menu(main, R.id.main_menu_create_group);
		press(form, BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.error_group_name_required), error(form.getWindow(), R.id.contact_groupname_edit));
		type(form.getWindow(), R.id.contact_groupname_edit, "Twenty-one characters");
		press(form, BUTTON_POSITIVE);
		assertEquals("At most 20 characters.", error(form.getWindow(), R.id.contact_groupname_edit));
		assertTrue(db().getGroupList().isEmpty());

		type(form.getWindow(), R.id.contact_groupname_edit, "Team");
		press(form, BUTTON_POSITIVE);
		GroupModel team = db().getGroupList().get(0);
		assertTrue(team.code.endsWith("&" + ME + "@ptt.com"));
		assertTrue(groupDoc(ME, team.code).contains("<display-name>Team</display-name>"));
		assertTrue(groupDoc(ME, team.code).contains("<rl:entry uri=\"sip:" + ME + "@ptt.com\">"));
		assertEquals(Arrays.asList("Owner"), names(db().getGroupMembers(team.code)));
		assertEquals(Arrays.asList("Team"), rows(main));
	}

	/** The items MENU shows on the current tab, as Android asks Main for them. */
	static List<String> optionsMenu(Main main) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle());
			}
		}
		return names(titles);
	}

	@Test
	public void optionsMenuFitsTheTabAndOpensEachItemsDialog() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Arrays.asList("New contact", "Invite friends", "Settings"), optionsMenu(main));
		assertEquals(Arrays.asList("New contact", "Import from phone book"), items(menu(main, R.id.main_menu_create_contact)));
		main.findViewById(R.id.group_button).performClick();
		assertEquals(Arrays.asList("New group", "Invite friends", "Settings"), optionsMenu(main));
		assertTrue(menu(main, R.id.main_menu_create_group).findViewById(R.id.contact_groupname_edit).isShown());
		main.findViewById(R.id.talk_button).performClick();
		assertEquals(Arrays.asList("Invite friends", "Settings"), optionsMenu(main));
		assertTrue(shadowOf(menu(main, R.id.main_menu_invite_friends)).getView() instanceof ListView);
	}

	@Test
	public void settingsItemOpensSetting() throws Exception {
		Main main = login(ME, "pw");
		shadowOf(main).clickMenuItem(R.id.main_menu_setting);
		Setting setting = next(main, Setting.class);
		assertTrue(setting.findViewById(R.id.setting_auto_login_checkbox).isShown());
	}

	static void back(Main main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksThenLogsOutOfTheServerAndReturnsToLogin() throws Exception {
		Main main = loginSynced(ME);
		waitFor("the presence subscription", () -> stubs.poc.subscribes(ME) > 0);
		int subscribes = stubs.poc.subscribes(ME);
		back(main);
		AlertDialog ask = latest();
		assertEquals(main.getString(R.string.logout_hint), message());
		press(ask, BUTTON_NEGATIVE);
		back(main);
		assertNotSame(ask, latest());
		press(latest(), BUTTON_POSITIVE);
		Intent[] started = new Intent[1];
		waitFor("Login opened", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Login.class.getName(), started[0].getComponent().getClassName());
		assertTrue(started[0].getBooleanExtra("quitFromMain", false));
		assertTrue(main.isFinishing());
		assertFalse(stubs.registrations.containsKey(ME));
		// the server accepted the presence subscription with 202: the client still ends it
		waitFor("the presence unsubscription", () -> stubs.poc.subscribes(ME) > subscribes);
	}
}
