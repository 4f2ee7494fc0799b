package orange.poc.client.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.GroupModel;

import org.junit.Test;

/** Calls from and to the screens (jobs 32-34, 44): group call, incoming call, the network ending a call, cancel. */
public class CallJobsTest extends WithStandIns {
	@Test
	public void groupCallOpensTalkWithTheGroup() throws Exception {
		Talk talk = inCall();
		assertEquals(Arrays.asList(BOB, ME), stubs.poc.participants(team.code));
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
		assertFalse(latest() != null && latest().isShowing());
	}

	@Test
	public void callEndedByTheNetworkClosesItsSession() throws Exception {
		Talk talk = inCall();
		stubs.poc.hangUp(team.code, BOB);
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
		// the screen is paused and resumed while it waits: the cancel is still heard
		new Instrumentation().callActivityOnPause(talk);
		new Instrumentation().callActivityOnResume(talk);
		assertTrue(talk.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitFor("Talk closed", talk::isFinishing);
		assertFalse(stubs.poc.ringing(group.code).contains(ME));
		assertFalse(stubs.poc.participants(group.code).contains(ME));
	}
}
