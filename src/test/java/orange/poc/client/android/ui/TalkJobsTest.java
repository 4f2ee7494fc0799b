package orange.poc.client.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcel;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.service.PoCService;

import org.dalravik.AudioFactory;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

/** The Talk screen (jobs 35-46) and its error paths. */
public class TalkJobsTest extends WithStandIns {
	/** the stand-in's name for the first ad-hoc session it holds */
	static final String ADHOC = "Adhoc+1@ptt.com";
	/** The floor is free at the server: Bob's request is granted. */
	boolean bobGetsTheFloor() {
		try {
			return stubs.poc.talk(team.code, BOB);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	void waitForStatus(Talk talk, int text) throws InterruptedException {
		waitFor(talk.getString(text), () -> talk.getString(text).equals(text(talk, R.id.talk_current_speaking_view)));
	}

	@Test
	public void pushToTalkButtonTakesTheFloorSendsAudioAndReleases() throws Exception {
		Talk talk = inCall();
		View microphone = talk.findViewById(R.id.talk_microphone_button);
		touch(microphone, MotionEvent.ACTION_DOWN);
		assertEquals(talk.getString(R.string.call_status_grantee_processing), text(talk, R.id.talk_current_speaking_view));
		waitForStatus(talk, R.string.call_status_grantee_success);
		assertEquals(ME, stubs.poc.floorOwner(team.code));
		waitFor("audio sent into the call", () -> stubs.poc.audioPackets(team.code) > 2);
		// a second burst, pressed before the server's IDLE for the release is in, is granted too
		synchronized (stubs.poc) {
			touch(microphone, MotionEvent.ACTION_UP);
			touch(microphone, MotionEvent.ACTION_DOWN);
		}
		waitForStatus(talk, R.string.call_status_grantee_success);
		touch(microphone, MotionEvent.ACTION_UP);
		waitForStatus(talk, R.string.call_status_idle);
		// the floor is free again at the server: Bob gets it
		waitFor("floor released", this::bobGetsTheFloor);
	}

	/** The intent as the started screen gets it: written to a parcel and read back, as Android hands it over. */
	static Intent delivered(Intent sent) {
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void callDataKeepsTheContactsAndTheGroupWholeThroughTheParcel() {
		ContactModel bob = new ContactModel("Bob", BOB + "@ptt.com", ContactModel.TYPE_NON_LOGIN, true);
		GroupModel group = new GroupModel("Team", "100&" + ME + "@ptt.com");
		group.setStatus(3);
		group.setTitle("Bob");
		group.log.append("Bob speak over.\r\n");
		group.members.add(bob);
		ContactModel contact = delivered(new Intent().putParcelableArrayListExtra("callData", new ArrayList<ContactModel>(Arrays.asList(bob))))
				.<ContactModel>getParcelableArrayListExtra("callData").get(0);
		assertEquals(4, contact.getDisplayType());
		GroupModel copy = delivered(new Intent().putExtra("callData", group)).getParcelableExtra("callData");
		copy.log.insert(0, "Carol speak over.\r\n");
		assertEquals(Arrays.asList("3", "Bob", "Carol speak over.\r\nBob speak over.\r\n", "4"),
				Arrays.asList("" + copy.status, copy.getTitle(), copy.log.toString(), "" + ((ContactModel) copy.members.get(0)).getDisplayType()));
	}

	@Test
	public void cancelledTouchReleasesTheFloor() throws Exception {
		Talk talk = inCall();
		View microphone = talk.findViewById(R.id.talk_microphone_button);
		touch(microphone, MotionEvent.ACTION_DOWN);
		waitForStatus(talk, R.string.call_status_grantee_success);
		touch(microphone, MotionEvent.ACTION_CANCEL);
		waitFor("floor released", this::bobGetsTheFloor);
	}

	@Test
	public void volumeKeysTalkWhenTheSettingIsOn() throws Exception {
		app.getSharedPreferences("poc_client", 0).edit().putBoolean("volume_key_checked", true).commit();
		Talk talk = inCall();
		// Android hands keys no view takes to the screen's onKeyDown/onKeyUp (Robolectric's window swallows them before)
		assertTrue(talk.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		waitForStatus(talk, R.string.call_status_grantee_success);
		assertEquals(ME, stubs.poc.floorOwner(team.code));
		assertTrue(talk.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		waitForStatus(talk, R.string.call_status_idle);
		waitFor("floor released", this::bobGetsTheFloor);
	}

	@Test
	@Config(shadows = RunningService.class)
	public void headsetButtonTalksWhileTalkIsInTheBackground() throws Exception {
		Talk talk = inCall();
		RunningService.binder = service.onBind(new Intent(app, PoCService.class));
		new Instrumentation().callActivityOnPause(talk);
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
		app.sendBroadcast(press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		waitFor("floor granted", () -> ME.equals(stubs.poc.floorOwner(team.code)) && service.getGroups().get(team.code).status == 1);
		app.sendBroadcast(press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
		waitFor("floor released", this::bobGetsTheFloor);
	}

	@Test
	public void leavingTheCallHangsUpAndClosesTalk() throws Exception {
		Talk talk = inCall();
		talk.findViewById(R.id.talk_leave_button).performClick();
		press(dialogSaying(talk.getString(R.string.alert_detach_group)), DialogInterface.BUTTON_POSITIVE);
		waitFor("the user out of the call", () -> !stubs.poc.participants(team.code).contains(ME));
		assertTrue(talk.isFinishing());
		assertTrue(service.getGroups().isEmpty());
	}

	@Test
	public void newCallKeepsThisOneAndTheSessionBarSwitchesBetweenThem() throws Exception {
		List<MediaPlayer> beeps = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
		Talk first = inCall();
		View microphone = first.findViewById(R.id.talk_microphone_button);
		touch(microphone, MotionEvent.ACTION_DOWN);
		waitForStatus(first, R.string.call_status_grantee_success);
		touch(microphone, MotionEvent.ACTION_UP);
		waitForStatus(first, R.string.call_status_idle);
		first.findViewById(R.id.talk_new_button).performClick();
		assertTrue(first.isFinishing());
		new Instrumentation().callActivityOnResume(main);
		GroupModel crew = group(main, "Crew", BOB);
		Talk second = callGroup(main, crew);
		waitFor("in both calls", () -> !second.progressDialog.isShowing() && service.getGroups().size() == 2);
		microphone = second.findViewById(R.id.talk_microphone_button);
		touch(microphone, MotionEvent.ACTION_DOWN);
		waitForStatus(second, R.string.call_status_grantee_success);
		// each grant beeps: the first grant's beep is released
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(beeps.get(0)).getState());
		touch(microphone, MotionEvent.ACTION_UP);
		waitForStatus(second, R.string.call_status_idle);
		assertTrue(stubs.poc.participants(team.code).contains(ME));
		assertEquals("Crew", text(second, R.id.talk_group_name_view));
		StatusButton teamButton = null;
		for (int i = 0; i < second.sessionBar.getChildCount(); i++) {
			StatusButton button = (StatusButton) second.sessionBar.getChildAt(i);
			teamButton = button.identifier.equals(team.code) ? button : teamButton;
		}
		assertEquals(2, second.sessionBar.getChildCount());
		teamButton.performClick();
		assertEquals(team.code, service.getCurrentUrl());
		assertEquals("Team", text(second, R.id.talk_group_name_view));
	}

	@Test
	public void backLeavesTheScreenAndKeepsTheCall() throws Exception {
		Talk talk = inCall();
		assertTrue(talk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(talk.isFinishing());
		assertTrue(service.getGroups().containsKey(team.code));
		assertTrue(stubs.poc.participants(team.code).contains(ME));
	}

	@Test
	public void memberListShowsTheMembersAndInvitesTheChosenBySms() throws Exception {
		Talk talk = inCall(CAROL);
		talk.findViewById(R.id.talk_member_button).performClick();
		waitFor("Bob listed as in the call", () -> talk.memberAdapter.getCount() == 3
				&& ((ContactModel) talk.memberAdapter.getItem(0)).type == 2 && ((ContactModel) talk.memberAdapter.getItem(1)).type == 2);
		AlertDialog dialog = latest();
		assertEquals(talk.getString(R.string.title_member_list), shadowOf(dialog).getTitle().toString());
		ContactModel carol = (ContactModel) talk.memberAdapter.getItem(2);
		assertEquals(CAROL, carol.getUserPart());
		ListView list = (ListView) talk.contentView.findViewById(R.id.member_list_view);
		tap(list, 2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(CAROL, sms.getDestinationAddress());
		assertEquals("Join the PoC talk group Team.", sms.getText());
	}

	@Test
	public void invitedContactsJoinAnAdhocCall() throws Exception {
		serverContacts(ME, "Bob", BOB, "Carol", CAROL);
		main = loginSynced(ME);
		waitFor("contacts stored", () -> db().getContacts().size() == 2);
		stubs.poc.online(BOB);
		stubs.poc.online(CAROL);
		new Instrumentation().callActivityOnPause(main);
		Intent intent = new Intent(main, Talk.class).putExtra("callType", 2)
				.putParcelableArrayListExtra("callData", new ArrayList<ContactModel>(Arrays.asList(new ContactModel("Bob", BOB + "@ptt.com"))));
		Talk talk = Robolectric.buildActivity(Talk.class, intent).setup().get();
		waitFor("in the ad-hoc call", () -> !talk.progressDialog.isShowing() && service.getCurrentUrl() != null);
		View invite = talk.findViewById(R.id.talk_invite_button);
		assertTrue(invite.isEnabled());
		invite.performClick();
		AlertDialog dialog = latest();
		ListView contacts = (ListView) shadowOf(dialog).getView();
		int carol = ((ContactModel) contacts.getAdapter().getItem(0)).name.equals("Carol") ? 0 : 1;
		tap(contacts, carol);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		waitFor("Carol in the call", () -> stubs.poc.participants(ADHOC).containsAll(Arrays.asList(ME, BOB, CAROL)));
	}

	@Test
	public void speakerIsShownAndHeardUntilTheFloorIsFree() throws Exception {
		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
		Talk talk = inCall();
		assertTrue(stubs.poc.talk(team.code, BOB));
		waitFor("Bob shown speaking", () -> ("nick" + BOB + " is speaking").equals(text(talk, R.id.talk_current_speaking_view)));
		waitFor("Bob heard", () -> played.get() >= 8 * 320);
		assertEquals(0, played.get() % 320);
		stubs.poc.stopTalking(team.code, BOB);
		waitForStatus(talk, R.string.call_status_idle);
	}

	@Test
	public void floorDeniedWhileAnotherSpeaksSaysWhy() throws Exception {
		main = login(ME, "secret1");
		team = group(main, "Team", BOB, CAROL);
		stubs.poc.online(CAROL);
		stubs.poc.ring(BOB, team.code);
		AlertDialog prompt = dialogSaying("Incoming call from Team. Accept?");
		// Carol takes the floor before the user answers: the user hears her but was not told the floor is taken
		assertTrue(stubs.poc.talk(team.code, CAROL));
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		Talk talk = next(main, Talk.class);
		new Instrumentation().callActivityOnPause(main);
		waitFor("Carol heard", () -> talk.getString(R.string.call_status_current_speaking).replace("$name", talk.getString(R.string.anonymous_name))
				.equals(text(talk, R.id.talk_current_speaking_view)));
		touch(talk.findViewById(R.id.talk_microphone_button), MotionEvent.ACTION_DOWN);
		waitForStatus(talk, R.string.reason_floor_taken);
		assertEquals(CAROL, stubs.poc.floorOwner(team.code));
		// the reason stays when the screen comes back
		new Instrumentation().callActivityOnPause(talk);
		new Instrumentation().callActivityOnResume(talk);
		assertEquals(talk.getString(R.string.reason_floor_taken), text(talk, R.id.talk_current_speaking_view));
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void busyDialOutSaysSo() throws Exception {
		// audio is one object per process: drop one an earlier test's late packets may have left with a working microphone
		AudioFactory.getInstance().release();
		main = login(ME, "secret1");
		stubs.poc.online(BOB);
		new Instrumentation().callActivityOnPause(main);
		Intent intent = new Intent(main, Talk.class).putExtra("callType", 2)
				.putParcelableArrayListExtra("callData", new ArrayList<ContactModel>(Arrays.asList(new ContactModel("Bob", BOB + "@ptt.com"))));
		Talk talk = Robolectric.buildActivity(Talk.class, intent).setup().get();
		press(dialogSaying(talk.getString(R.string.dialout_busy)), DialogInterface.BUTTON_POSITIVE);
		assertFalse(talk.progressDialog.isShowing());
		assertTrue(service.getGroups().isEmpty());
		assertTrue(stubs.poc.participants(ADHOC).isEmpty());
	}

	/** peekService as Android answers it: the binder of the running service (Robolectric's answers none). */
	@Implements(BroadcastReceiver.class)
	public static class RunningService extends ShadowBroadcastReceiver {
		static IBinder binder;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			return binder;
		}
	}

	/** The microphone is held by another app: AudioRecord cannot be set up. */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			return 640;
		}

		@Implementation
		protected int native_setup(Object self, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int format,
				int buffer, int[] session, Parcel source, long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
			return -1;
		}
	}
}
