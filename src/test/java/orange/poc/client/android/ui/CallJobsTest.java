package orange.poc.client.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calls from and to the screens (jobs 32-34, 44): group call, incoming call, the network ending a call, cancel. */
public class CallJobsTest extends WithStandIns {
	static final String ME = "13800000001";
	static final String BOB = "13800000002";

	/** A group the user made in Main, with the given members added. */
	static GroupModel group(Main main, String name, String... members) {
		GroupModel group = main.service.createGroup(name);
		for (String member : members) {
			main.service.inviteMember(group.code, group.name, new ContactModel("nick" + member, member + "@ptt.com"));
		}
		return group;
	}

	/** Talk opened over the paused Main for a call to the group, as the owner's group menu opens it. */
	static Talk callGroup(Main main, GroupModel group) {
		new Instrumentation().callActivityOnPause(main);
		Intent intent = new Intent(main, Talk.class).putExtra("callType", 1).putExtra("callData", group);
		return Robolectric.buildActivity(Talk.class, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog dialogSaying(String text) throws InterruptedException {
		waitFor("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void groupCallOpensTalkWithTheGroup() throws Exception {
		Main main = login(ME, "secret1");
		GroupModel group = group(main, "Team", BOB);
		stubs.poc.online(BOB);
		Talk talk = callGroup(main, group);
		waitFor("Talk shows the call", () -> !talk.progressDialog.isShowing() && service.getGroups().containsKey(group.code));
		assertEquals(Arrays.asList(BOB, ME), stubs.poc.participants(group.code));
		assertEquals("Team", text(talk, R.id.talk_group_name_view));
		assertEquals(talk.getString(R.string.call_status_idle), text(talk, R.id.talk_current_speaking_view));
	}

	@Test
	public void groupCallWithNobodyElseRegisteredSaysWhyAndClosesTalk() throws Exception {
		Main main = login(ME, "secret1");
		Talk talk = callGroup(main, group(main, "Team", BOB));
		press(dialogSaying(main.getString(R.string.reason_no_participants)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(talk.isFinishing());
		assertTrue(service.getGroups().isEmpty());
	}

	@Test
	public void incomingCallRingsAndAcceptingOpensTalk() throws Exception {
		Main main = login(ME, "secret1");
		GroupModel group = group(main, "Team", BOB);
		assertTrue(stubs.poc.ring(BOB, group.code));
		AlertDialog prompt = dialogSaying("Incoming call from Team. Accept?");
		assertTrue(main.player.isPlaying());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		Talk talk = next(main, Talk.class);
		waitFor("the user in the call", () -> stubs.poc.participants(group.code).contains(ME));
		assertEquals("Team", text(talk, R.id.talk_group_name_view));
		assertEquals(group.code, service.getCurrentUrl());
	}

	@Test
	public void declinedIncomingCallIsRefused() throws Exception {
		Main main = login(ME, "secret1");
		GroupModel group = group(main, "Team", BOB);
		stubs.poc.ring(BOB, group.code);
		press(dialogSaying("Incoming call from Team. Accept?"), DialogInterface.BUTTON_NEGATIVE);
		waitFor("the call refused and ended", () -> stubs.poc.ringing(group.code).isEmpty());
		assertEquals(Collections.emptyList(), stubs.poc.participants(group.code));
		assertFalse(service.getGroups().containsKey(group.code));
		assertFalse(main.player.isPlaying());
	}

	@Test
	public void autoAcceptOpensTalkWithoutAsking() throws Exception {
		app.getSharedPreferences("poc_client", 0).edit().putBoolean("auto_accept_checked", true).commit();
		Main main = login(ME, "secret1");
		GroupModel group = group(main, "Team", BOB);
		stubs.poc.ring(BOB, group.code);
		Talk talk = next(main, Talk.class);
		waitFor("the user in the call", () -> stubs.poc.participants(group.code).contains(ME));
		assertEquals("Team", text(talk, R.id.talk_group_name_view));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void callEndedByTheNetworkClosesItsSession() throws Exception {
		Main main = login(ME, "secret1");
		GroupModel group = group(main, "Team", BOB);
		stubs.poc.online(BOB);
		Talk talk = callGroup(main, group);
		waitFor("Talk shows the call", () -> !talk.progressDialog.isShowing());
		stubs.poc.hangUp(group.code, BOB);
		press(dialogSaying("The call with Team has ended."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(talk.isFinishing());
		assertTrue(service.getGroups().isEmpty());
	}

	@Test
	public void cancelledOutgoingCallStopsRingingAndClosesTalk() throws Exception {
		Main main = login(ME, "secret1");
		GroupModel group = group(main, "Team", BOB);
		// Bob's phone is registered but does not answer: the server holds the call ringing
		stubs.registrations.put(BOB, new InetSocketAddress("127.0.0.1", 9));
		Talk talk = callGroup(main, group);
		waitFor("the call ringing", () -> stubs.poc.ringing(group.code).contains(ME));
		assertTrue(talk.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitFor("Talk closed", talk::isFinishing);
		assertFalse(stubs.poc.ringing(group.code).contains(ME));
		assertFalse(stubs.poc.participants(group.code).contains(ME));
	}
}
