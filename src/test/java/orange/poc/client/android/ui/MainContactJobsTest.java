package orange.poc.client.android.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static orange.poc.client.android.ui.MainListsTest.choose;
import static orange.poc.client.android.ui.MainListsTest.level;
import static orange.poc.client.android.ui.MainListsTest.list;
import static orange.poc.client.android.ui.MainListsTest.menu;
import static orange.poc.client.android.ui.MainListsTest.pick;
import static orange.poc.client.android.ui.MainListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.util.Arrays;

import orange.poc.client.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import pocstub.Stubs;

/** Main's contact jobs: call, edit, delete, block, new and imported contacts, the phone-book sync, SMS invitations. */
public class MainContactJobsTest extends WithStandIns {
	static final String DAN = "13800000004";
	static final String EVE = "13800000005";

	String contacts() {
		return stubs.document("resource-lists", "sip:" + ME + "@ptt.com", "index");
	}

	/** Long-presses the contact row and picks the menu item. */
	static void contactMenu(Main main, int position, int item) {
		longPress(list(main), position);
		pick(latest(), item);
	}

	@Test
	public void callButtonCallsTheSelectedContactsOrAsksForOne() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		Main main = loginSynced(ME);
		stubs.poc.online(BOB);
		main.findViewById(R.id.contact_call_button).performClick();
		assertEquals(main.getString(R.string.error_contact_contact_required), message());
		tap(list(main), 0);
		main.findViewById(R.id.contact_call_button).performClick();
		next(main, Talk.class);
		// the server's first ad-hoc session
		waitFor("Bob in the call", () -> stubs.poc.participants("Adhoc+1@ptt.com").size() == 2);
		assertTrue(stubs.poc.participants("Adhoc+1@ptt.com").containsAll(Arrays.asList(ME, BOB)));
		waitFor("the call in the app", () -> service.getGroups().size() == 1);
		assertEquals("Bob", service.getGroups().values().iterator().next().name);
	}

	@Test
	public void editAndDeleteChangeTheContactOnTheServer() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		Main main = loginSynced(ME);
		contactMenu(main, 0, 0);
		AlertDialog form = latest();
		assertEquals("Bob", ((TextView) form.findViewById(R.id.contact_username_edit)).getText().toString());
		assertEquals(BOB, ((TextView) form.findViewById(R.id.contact_number_edit)).getText().toString());
		type(form.getWindow(), R.id.contact_username_edit, "Robert");
		press(form, BUTTON_POSITIVE);
		assertTrue(contacts().contains("<entry uri=\"sip:" + BOB + "@ptt.com\"><display-name>Robert</display-name></entry>"));
		assertEquals(Arrays.asList("Carol", "Robert"), rows(main));

		contactMenu(main, 0, 1);
		assertEquals("Delete contact Carol?", message());
		press(latest(), BUTTON_POSITIVE);
		assertFalse(contacts().contains(CAROL));
		assertNull(db().findContact(CAROL + "@ptt.com"));
		assertEquals(Arrays.asList("Robert"), rows(main));
	}

	@Test
	public void blockAndUnblockWriteTheRejectRuleOnTheServer() throws Exception {
		serverContacts(ME, "Bob", BOB);
		Main main = loginSynced(ME);
		contactMenu(main, 0, 2);
		String one = "<one id=\"sip:" + BOB + "@ptt.com\"";
		assertTrue(stubs.document("org.openmobilealliance.poc-rules", "sip:" + ME + "@ptt.com", "pocrules").contains(one));
		assertTrue(db().findContact(BOB + "@ptt.com").blocked);
		assertEquals(4, level(main, 0));

		longPress(list(main), 0);
		assertEquals("Unblock", shadowOf(latest()).getItems()[2].toString());
		pick(latest(), 2);
		assertFalse(stubs.document("org.openmobilealliance.poc-rules", "sip:" + ME + "@ptt.com", "pocrules").contains(one));
		assertFalse(db().findContact(BOB + "@ptt.com").blocked);
		assertEquals(2, level(main, 0));
	}

	@Test
	public void newContactFormRefusesEmptyAndMalformedFieldsThenStoresTheContact() throws Exception {
		Main main = loginSynced(ME);
		pick(menu(main, R.id.main_menu_create_contact), 0);
		AlertDialog form = latest();
		press(form, BUTTON_POSITIVE);
		assertEquals("Nickname is required.", error(form.getWindow(), R.id.contact_username_edit));
		assertNotNull(error(form.getWindow(), R.id.contact_number_edit));
		type(form.getWindow(), R.id.contact_username_edit, "Dan");
		type(form.getWindow(), R.id.contact_number_edit, "138-x");
		press(form, BUTTON_POSITIVE);
		assertEquals("Phone number is not valid.", error(form.getWindow(), R.id.contact_number_edit));
		type(form.getWindow(), R.id.contact_username_edit, "Dan with a far too long name");
		type(form.getWindow(), R.id.contact_number_edit, DAN);
		press(form, BUTTON_POSITIVE);
		assertNotNull(error(form.getWindow(), R.id.contact_username_edit));
		assertNull(contacts());

		type(form.getWindow(), R.id.contact_username_edit, "Dan");
		press(form, BUTTON_POSITIVE);
		assertTrue(contacts().contains("<entry uri=\"sip:" + DAN + "@ptt.com\"><display-name>Dan</display-name></entry>"));
		assertNotNull(stubs.document("rls-services", "sip:" + ME + "@ptt.com", "index"));
		assertEquals(Arrays.asList("Dan"), rows(main));

		// the digits of the dial prefix 17951 inside a number are part of it
		pick(menu(main, R.id.main_menu_create_contact), 0);
		type(latest().getWindow(), R.id.contact_username_edit, "Gus");
		type(latest().getWindow(), R.id.contact_number_edit, "13817951234");
		press(latest(), BUTTON_POSITIVE);
		assertTrue(contacts().contains("<entry uri=\"sip:13817951234@ptt.com\">"));
	}

	@Test
	public void newContactTheServerCannotStoreIsReportedAsFailed() throws Exception {
		Main main = loginSynced(ME);
		stubs.stop();
		pick(menu(main, R.id.main_menu_create_contact), 0);
		type(latest().getWindow(), R.id.contact_username_edit, "Dan");
		type(latest().getWindow(), R.id.contact_number_edit, DAN);
		press(latest(), BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.operator_failure), ShadowToast.getTextOfLatestToast());
		stubs = Stubs.start();
	}

	@Test
	public void importAddsTheChosenPhoneBookContacts() throws Exception {
		PhoneBook.of("Dan", "+86" + DAN, "Eve", EVE, "Fay", "13800000006");
		serverContacts(ME, "Bob", BOB);
		Main main = loginSynced(ME);
		pick(menu(main, R.id.main_menu_create_contact), 1);
		AlertDialog phoneBook = latest();
		choose(phoneBook, "Dan", "Eve");
		press(phoneBook, BUTTON_POSITIVE);
		assertTrue(contacts().contains("<entry uri=\"sip:" + DAN + "@ptt.com\"><display-name>Dan</display-name></entry>"));
		assertTrue(contacts().contains("<entry uri=\"sip:" + EVE + "@ptt.com\"><display-name>Eve</display-name></entry>"));
		assertFalse(contacts().contains("13800000006"));
		assertEquals(Arrays.asList("Bob", "Dan", "Eve"), names(db().getContacts()));
		// the XCAP change makes the PoC server NOTIFY the user's presence subscription: the list refreshes on its own
		waitFor("the imported contacts listed", () -> rows(main).equals(Arrays.asList("Bob", "Dan", "Eve")));
	}

	@Test
	public void importOfMoreThanFiveContactsKeepsTheListsOtherContactsOnTheServer() throws Exception {
		PhoneBook.of("C1", "13900000001", "C2", "13900000002", "C3", "13900000003", "C4", "13900000004", "C5", "13900000005",
				"C6", "13900000006");
		serverContacts(ME, "Bob", BOB);
		Main main = loginSynced(ME);
		pick(menu(main, R.id.main_menu_create_contact), 1);
		AlertDialog phoneBook = latest();
		choose(phoneBook, "C1", "C2", "C3", "C4", "C5", "C6");
		press(phoneBook, BUTTON_POSITIVE);
		for (String number : new String[] { BOB, "13900000001", "13900000006" }) {
			assertTrue(number, contacts().contains("<entry uri=\"sip:" + number + "@ptt.com\">"));
		}
		assertEquals(Arrays.asList("Bob", "C1", "C2", "C3", "C4", "C5", "C6"), names(db().getContacts()));
	}

	@Test
	public void filteredListsActOnTheRowTapped() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		serverGroup(ME, "100", "Mine", "Owner", ME);
		serverGroup(BOB, "200", "Team", "Owner", BOB, "Me", ME);
		Main main = loginSynced(ME);
		MainListsTest.filter(main, "ca", "Carol");
		contactMenu(main, 0, 1);
		assertEquals("Delete contact Carol?", message());
		press(latest(), BUTTON_POSITIVE);
		assertFalse(contacts().contains(CAROL));
		assertTrue(contacts().contains(BOB));

		MainListsTest.filter(main, "te");
		main.findViewById(R.id.group_button).performClick();
		waitFor("groups filtered", () -> rows(main).equals(Arrays.asList("Team")));
		tap(list(main), 0);
		assertEquals(2, shadowOf(latest()).getItems().length);
		longPress(list(main), 0);
		assertEquals(2, shadowOf(latest()).getItems().length);
	}

	@Test
	public void phoneBookIsMatchedAfterLoginAndTheOthersCanBeInvitedBySms() throws Exception {
		stubs.addAccount(DAN, "pw", "Dan", "dan@mail.test");
		PhoneBook.of("Dan", "+86" + DAN, "Eve", "138-0000-0005", "Short", "12345");
		Main main = loginSynced(ME);
		waitFor("the matched numbers stored", () -> stubs.account.storedList.size() == 1);
		assertEquals(Arrays.asList(DAN), stubs.account.storedList);
		assertEquals(Arrays.asList("Dan"), names(db().listAccounts(1)));
		assertEquals(Arrays.asList("Eve"), names(db().listAccounts(0)));
		assertEquals(Arrays.asList("Dan"), names(db().getContacts()));
		assertTrue(contacts().contains("<entry uri=\"sip:" + DAN + "@ptt.com\"><display-name>Dan</display-name></entry>"));

		AlertDialog invite = menu(main, R.id.main_menu_invite_friends);
		press(invite, BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.error_contact_contact_required), message());
		choose(invite, "Eve");
		press(invite, BUTTON_POSITIVE);
		press(latest(), BUTTON_POSITIVE);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(EVE, sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith(ME + " invites you"));
	}
}
