/*
 * Drives the push-to-talk screen. onCreate picks a layout by screen height, shows a connecting
 * state and binds the PoC service; onServiceConnected then starts a group call, starts a contact
 * dial-out or opens an existing session, depending on the callType extra. Group call results
 * arrive in onGroupCallReceived, which binds the views and registers the speech and member-query
 * receivers. Several groups can be active at once: the service keeps them in a map keyed by URL
 * plus a current URL, and the session bar holds one button per group. Floor requests and releases
 * come from the microphone button, the headset hook, the camera key or, when enabled, the volume
 * keys.
 */
package orange.poc.client.android.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.service.PoCService;
import orange.poc.client.android.util.AccountManager;
import orange.poc.client.android.util.PrefsStore;
import org.wellador.util.GroupCallManager;
import org.wellador.util.SipLog;

/**
 * Talk screen for group and dial-out calls.
 */
public class Talk extends Base {

	/**
	 * Its background level tracks the call state: 1 when idle or failed, 2 when the floor is
	 * granted or another member is speaking.
	 */
	private Button microphoneButton;

	/**
	 * Looked up the first time refreshSessionBar runs, then rebuilt from the service's groups on
	 * each refresh.
	 */
	protected LinearLayout sessionBar;

	private TextView groupNameView;

	private TextView talkToView;
	protected TextView speakingView;

	/**
	 * Assigned only in showCurrentSession; updateCallStatus dereferences it, so a session must
	 * have been shown before statuses are updated.
	 */
	private TextView statusView;

	/** Group speech receiver. */
	private BroadcastReceiver speachReceiver;
	
	/**
	 * Created once in showCurrentSession; onPause unregisters it and onResume registers it again.
	 */
	private BroadcastReceiver memberQueryReceiver;

	/**
	 * Created and registered in onServiceConnected, then re-registered on each resume.
	 */
	private BroadcastReceiver cancelCallReceiver;
	
	/**
	 * Loaded from preferences in showCurrentSession; while false, the volume keys fall through to
	 * the default key handling.
	 */
	private boolean volumeKeysEnabled = false;

	private AudioManager audioManager;
	/**
	 * Names RemoteControlReceiver, which is registered with the audio manager for media buttons
	 * and unregistered in onDestroy.
	 */
	private ComponentName mediaButtonReceiver;

	/**
	 * Replaced on each showMemberList call with an adapter over the newly built member list.
	 */
	ContactAdapter memberAdapter;

	protected boolean memberListShown;

	/**
	 * Member list layout; it is replaced only when showMemberList is asked for a dialog, so a
	 * refresh without a dialog refills the last inflated view.
	 */
	protected View contentView;

	/** Update the status views for the given call state. */
	final void updateCallStatus(int status, String statusCode,
			String errorInfo, String speaker) {
		// Status 4 shows the idle text, 2 the error text, 1 the floor-granted text and 3 the
		// current speaker; any other value is only logged.
		switch (status) {
		case 4:
			speakingView.getBackground().setLevel(2);
			microphoneButton.getBackground().setLevel(1);
			groupNameView.getBackground().setLevel(1);
			speakingView.setText(getString(R.string.call_status_idle));
			break;
		case 2:
			microphoneButton.getBackground().setLevel(1);
			// A null error falls back to the generic unknown-error string.
			errorInfo = (errorInfo == null ? getString(R.string.unknown_error)
					: errorInfo);
			speakingView.setText(errorInfo);
			break;
		case 1:
			microphoneButton.getBackground().setLevel(2);
			groupNameView.getBackground().setLevel(2);
			speakingView.setText(getString(R.string.call_status_grantee_success));
			speakingView.getBackground().setLevel(1);
			break;
		case 3:
			microphoneButton.getBackground().setLevel(2);
			groupNameView.getBackground().setLevel(3);
			// The literal speaker anonymous is replaced by the localized label; a speaker of 1001
			// replaces $name in the template with 1001.
			speaker = "anonymous".equals(speaker) ? getString(R.string.anonymous_name)
					: speaker;
			speakingView.setText(getString(R.string.call_status_current_speaking)
					.replace("$name", speaker));
			break;
		default:
			SipLog.errorNoThrowable("PoC", "Unknown status value : " + status);
		}
		// Runs for every status, unknown ones included, and scrolls the log back to its top.
		statusView.setText(statusCode);
		statusView.scrollTo(0, 0);
	}

	/** Switch to the session identified by groupUrl. */
	void switchSessionBar(String groupName, String groupUrl) {
		// The URL is made current first, so the status update and later key presses target this
		// group.
		service.setCurrentUrl(groupUrl);
		GroupModel group = service.getGroups().get(groupUrl);
		Log.d("PoC", "Debug >>> switchSessionBar >> 1 >> " + groupUrl + " >> "
				+ group);
		Log.d("PoC", "Debug >>> switchSessionBar >> 2 >> " + group.code + " >> "
				+ group.status + " >> " + group.title);
		groupNameView.setText(groupName);
		// The group title is passed both as error text and as speaker, so whichever status applies
		// uses it.
		updateCallStatus(group.status, group.log.toString(), group.title, group.title);

		Button invite = (Button) findViewById(R.id.talk_invite_button);
		// Only groups whose URL contains the ad hoc prefix can take invitations.
		if (groupUrl.indexOf(GroupCallManager.adhocGroupPrefix) >= 0) {
			invite.setEnabled(true);
		} else {
			invite.setEnabled(false);
		}

		refreshSessionBar();
	}

	/** Switch to the first remaining session, or close the screen when none is left. */
	void switchToNextSession() {
		Map<String, GroupModel> sessions = service.getGroups();
		Iterator<String> iterator = sessions.keySet().iterator();

		Log.d("PoC", "Debug >>> switchToNextSession >> 1 >> iterator.hasNext() >> " + iterator.hasNext());
		// Takes whichever group the map's iteration returns first; with no groups left, the
		// activity finishes.
		if (iterator.hasNext()) {
			GroupModel groupModel = sessions.get(iterator.next());
			Log.d("PoC", "Debug >>> switchToNextSession >> 2 >> groupModel >> " + groupModel);
			switchSessionBar(groupModel.name, groupModel.code);
		} else {
			finish();
		}
	}

	/** Fill the member list of the current group, inflating and showing a new dialog when requested. */
	@SuppressWarnings("unchecked")
	void showMemberList(boolean showDialog) {
		List<ContactModel> members = new ArrayList<ContactModel>();
		if (service.getGroups() != null) {
			// Members of the current group are tagged type 2 and listed first; the current URL
			// must be a key in the group map.
			for (ContactModel model : (List<ContactModel>) service.getGroups()
					.get(service.getCurrentUrl()).members) {
				model.type = 2;
				members.add(model);
			}
		}
		AccountManager accountManager = new AccountManager(this).open();
		// Stored members missing from that list are appended after them with type 1.
		List<ContactModel> others = accountManager.getOtherMembers(
				service.getCurrentUrl(), members);
		String groupName = accountManager.getGroupName(service.getCurrentUrl());
		for (ContactModel model : others) {
			model.type = 1;
			members.add(model);
		}
		// Without a dialog, the previously inflated contentView is refilled, so the first call
		// must pass true.
		if (showDialog) {
			contentView = LayoutInflater.from(this).inflate(
					getGroupMemberLayout(), null);
		}
		// The progress bar is removed only once some member is known; with an empty list it stays
		// in the layout.
		if (!members.isEmpty()) {
			ProgressBar progressBar = (ProgressBar) contentView
					.findViewById(R.id.progress_bar);
			((LinearLayout) contentView).removeView(progressBar);
		}
		memberAdapter = new ContactAdapter(this, members);
		ListView memberListView = (ListView) contentView
				.findViewById(R.id.member_list_view);
		memberListView.setCacheColorHint(0);
		memberListView.setAdapter(memberAdapter);
		memberListView.setOnItemClickListener(new MemberItemClickListener(this));
		if (showDialog) {
			// The send-SMS button receives the stored group name looked up above.
			new AlertDialogBuilder(this)
					.title(R.string.title_member_list)
					.view(contentView)
					.positiveButton(R.string.dialog_send_sms_button,
							new SendSmsClickListener(this, groupName))
					.negativeButton(R.string.alert_dialog_close,
							new CloseMemberListListener(this)).build().show();
		}
	}

	/** Bind the views to the current session and register the receivers. */
	private void showCurrentSession() {
		// The current URL must already map to a group; callers set it just before calling.
		GroupModel model = service.getGroups().get(service.getCurrentUrl());
		talkToView.setText(R.string.talk_talking_to);
		groupNameView.setText(model.name);
		speakingView.setText(R.string.call_status_idle);
		statusView = (TextView) this.findViewById(R.id.talk_status_view);
		statusView.setMovementMethod(ScrollingMovementMethod.getInstance());
		statusView.setText(model.log);
		statusView.scrollTo(0, 0);

		// Speech to talk.
		microphoneButton.setOnTouchListener(new SpeechTouchListener(this));

		Button leaveButton = (Button) findViewById(R.id.talk_leave_button);
		leaveButton.setOnClickListener(new DetachGroupClickListener(this));

		Button newButton = (Button) findViewById(R.id.talk_new_button);
		newButton.setOnClickListener(new FinishClickListener(this));

		Button memberButton = (Button) findViewById(R.id.talk_member_button);
		memberButton.setOnClickListener(new ShowMembersClickListener(this));

		Button inviteButton = (Button) findViewById(R.id.talk_invite_button);
		// The invite listener is attached only for ad hoc groups.
		if (service.getCurrentUrl().indexOf(GroupCallManager.adhocGroupPrefix) >= 0) {
			inviteButton.setEnabled(true);
			inviteButton.setOnClickListener(new InviteClickListener(this));
		} else {
			inviteButton.setEnabled(false);
		}

		// Register the broadcast receiver to update speech status.
		if (this.speachReceiver == null) {
			this.speachReceiver = new GroupSpeechReceiver(this);
			this.registerReceiver(this.speachReceiver, new IntentFilter(
					"orange.poc.client.android.GroupSpeach"));
		}

		// Register the broadcast receiver to query the group member's status.
		if (this.memberQueryReceiver == null) {
			this.memberQueryReceiver = new MemberQueryReceiver(this);
			this.registerReceiver(this.memberQueryReceiver, new IntentFilter(
					"orange.poc.client.android.queryGroupMember"));
		}

		// Register the remote control(audio keys)
		audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		mediaButtonReceiver = new ComponentName(this.getPackageName(),
				RemoteControlReceiver.class.getName());
		// Media-button events go to RemoteControlReceiver while this screen exists; onDestroy
		// undoes the registration.
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		volumeKeysEnabled = PrefsStore.isVolumeKeyChecked(this.getApplicationContext());
	}

	/**
	 * Clears the bar and adds one StatusButton per group in the service map, in the map's
	 * iteration order; each button switches to its group through SessionBarClickListener.
	 */
	private void refreshSessionBar() {
		if (this.sessionBar == null) {
			this.sessionBar = (LinearLayout) findViewById(R.id.talk_session_bar);
		}
		if (this.sessionBar.getChildCount() > 0) {
			this.sessionBar.removeAllViews();
		}

		Map<String, GroupModel> sessions = service.getGroups();
		Set<String> keys = sessions.keySet();
		for (String key : keys) {
			GroupModel group = sessions.get(key);
			String groupName = group.name;
			String groupUrl = group.code;

			StatusButton sessionButton = new StatusButton(
					this.getApplicationContext(), groupName, groupUrl);
			View.OnClickListener listener = new SessionBarClickListener(this,
					groupName, groupUrl);
			sessionButton.setOnClickListener(listener);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 3;
			params.rightMargin = 3;
			this.sessionBar.addView(sessionButton, params);
		}
	}

	/** Handle the asynchronous response of a group call. */
	@Override
	protected final void onGroupCallReceived(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		boolean success = bundle.getBoolean("success");
		SipLog.debug("PoC", "Talk group call receiver on receive: " + success);

		// Dismiss the waiting dialog
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}

		// If success, load the talk view, otherwise show the message in a
		// dialog.
		if (success) {
			// On success the reported group URL becomes current before the views are bound.
			String groupUrl = bundle.getString("groupUrl");
			service.setCurrentUrl(groupUrl);
			this.showCurrentSession();
			this.refreshSessionBar();
		} else {
			// A failure message appears in a non-cancelable dialog whose OK goes to
			// DismissFinishListener, so the user must confirm it.
			String message = bundle.getString("message");
			CustomDialog failureDialog = new AlertDialogBuilder(context)
					.message(message)
					.positiveButton(R.string.alert_dialog_ok,
							new DismissFinishListener(this)).build();
			failureDialog.setCancelable(false);
			failureDialog.show();
		}
	}

	/** Show the leave alert for the current group, otherwise refresh the session bar. */
	@Override
	protected final void onLeaveCall(String groupUrl) {
		// Only leaving the group on screen raises the alert; for any other group the bar is simply
		// rebuilt from the service's groups.
		if (groupUrl.equals(service.getCurrentUrl())) {
			String groupName;
			if (groupUrl.indexOf(GroupCallManager.adhocGroupPrefix) >= 0) {
				groupName = getString(R.string.tempory_dialout_group_name);
			} else {
				AccountManager accountManager = new AccountManager(Talk.this);
				accountManager = accountManager.open();
				groupName = accountManager.getGroupName(groupUrl);
				// The stored name is looked up a second time before falling back to the raw URL; a
				// group with no stored name shows its URL in place of $url.
				if (groupName == null || groupName.length() == 0) {
					groupName = accountManager.getGroupName(groupUrl);
					if (groupName == null || groupName.length() == 0) {
						groupName = groupUrl;
					}
				}
			}
			CustomDialog dialog = new AlertDialogBuilder(this)
					.message(getString(R.string.alert_call_leave).replace("$url",
							groupName))
					.positiveButton(R.string.alert_dialog_ok, new LeaveOkListener(this))
					.build();
			dialog.show();
		} else {
			refreshSessionBar();
		}
	}

	/** Intercept the back key to close the current screen. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes the activity and consumes the event for both key down and key up, so it
		// never reaches the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int contentId = R.layout.talk;
		// Screen heights 800, 320, 854 and 960 get their own layouts; any other height keeps the
		// default talk layout.
		switch (AppConfig.screenHeight) {
		case 800:
			contentId = R.layout.talk_800;
			break;
		case 320:
			contentId = R.layout.talk_320;
			break;
		case 854:
			contentId = R.layout.talk_854;
			break;
		case 960:
			contentId = R.layout.talk_960;
			break;
		}

		setContentView(contentId);

		// Binding goes through the application context; onServiceConnected then starts the call.
		if (service == null) {
			Intent intent = new Intent().setClass(this, PoCService.class);
			getApplicationContext().bindService(intent, this,
					Context.BIND_AUTO_CREATE);
		}

		// Speech to talk.
		microphoneButton = (Button) findViewById(R.id.talk_microphone_button);
		// These starting background levels are the same ones updateCallStatus sets for the idle
		// status 4.
		microphoneButton.getBackground().setLevel(1);

		groupNameView = (TextView) findViewById(R.id.talk_group_name_view);
		groupNameView.getBackground().setLevel(1);

		speakingView = (TextView) findViewById(R.id.talk_current_speaking_view);
		speakingView.getBackground().setLevel(2);

		talkToView = (TextView) findViewById(R.id.talk_talk_to_left_view);

		Bundle extras = getIntent().getExtras();

		// callType 1 carries one GroupModel in callData and 2 a list of ContactModels; other
		// values open no progress dialog, and onServiceConnected reopens the session named by
		// groupUrl.
		switch (extras.getInt("callType")) {
		case 1:
			// Non-cancelable at first; onServiceConnected makes it cancelable once the call has
			// started.
			this.progressDialog = ProgressDialog.show(this, "",
					getString(R.string.call_waiting), false, false);
			GroupModel group = getIntent().getParcelableExtra("callData");
			groupNameView.setText(group.name);
			talkToView.setText(R.string.talk_connecting_to);
			speakingView.setText(getString(R.string.talk_connecting_to_status)
					.replace("$name", group.name));
			break;
		case 2:
			this.progressDialog = ProgressDialog.show(this, "",
					getString(R.string.call_waiting), false, false);
			ArrayList<ContactModel> contacts = getIntent()
					.getParcelableArrayListExtra("callData");
			StringBuffer name = new StringBuffer();
			// Names are joined with trailing spaces: contacts named A and B give "A B " for $name.
			for (ContactModel c : contacts) {
				name.append(c.name).append(" ");
			}
			groupNameView.setText(R.string.tempory_dialout_group_name);
			talkToView.setText(R.string.talk_connecting_to);
			speakingView.setText(getString(R.string.talk_connecting_to_status)
					.replace("$name", name.toString()));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// audioManager is set only in showCurrentSession, so a screen that never showed a session
		// has nothing to unregister.
		if (this.audioManager != null) {
			this.audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonReceiver);
		}
	}

	/** Handle the headset key event for speaking. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// && binds tighter than ||, so the volume keys count only when enabled, while the headset
		// hook and camera keys always act as push-to-talk.
		if(this.volumeKeysEnabled&&(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN 
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (service != null) {
				String url = service.getCurrentUrl();
				GroupModel group = service.getGroups().get(url);
				// No floor request is sent while the status is 1 (floor granted); the current URL
				// must map to a group.
				if (group.status != 1) {
					SipLog.debug("PoC", "Debug >>>> onKeyDown >> speach");
					service.sendSpeech(service.getCurrentUrl());
					speakingView.setText(getString(R.string.call_status_grantee_processing));
				}
			}

			// The key is consumed even when no service is bound.
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

	/** Handle the headset key event for releasing. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(this.volumeKeysEnabled&&(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN 
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (service != null) {
				SipLog.debug("PoC", "Debug >>>> onTouch >> releaseSpeach");
				// Each matching key release asks for the floor to be released, whether or not it
				// was ever granted.
				service.releaseFloor(service.getCurrentUrl());
			}

			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	/** Unregister the broadcast receivers for these events. */
	@Override
	protected void onPause() {
		super.onPause();

		// Global foreground flag, cleared here and set again in onResume.
		AppConfig.foreground = false;

		// Each unregister has its own try, because unregisterReceiver throws for a receiver that
		// is not registered and this must not stop the others being removed.
		try {
			if (this.speachReceiver != null)
				this.unregisterReceiver(this.speachReceiver);
		} catch (Exception e) {
		}

		try {
			if (this.memberQueryReceiver != null)
				this.unregisterReceiver(this.memberQueryReceiver);
		} catch (Exception e) {
		}

		try {
			if (this.cancelCallReceiver != null)
				this.unregisterReceiver(this.cancelCallReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Register the broadcast receiver and refresh the session bar.
	 * 
	 * @see Base#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		AppConfig.foreground = true;

		// Only receivers that already exist are re-registered; on the first resume they are still
		// null and are created later by showCurrentSession and onServiceConnected.
		if (this.speachReceiver != null)
			this.registerReceiver(this.speachReceiver, new IntentFilter(
					"orange.poc.client.android.GroupSpeach"));
		if (this.memberQueryReceiver != null) {
			this.registerReceiver(this.memberQueryReceiver, new IntentFilter(
					"orange.poc.client.android.queryGroupMember"));
		}
		if (this.cancelCallReceiver != null)
			this.registerReceiver(this.cancelCallReceiver, new IntentFilter(
					"orange.poc.client.android.CancelCall"));
		// With the service bound, the bar and status view are restored from the current group; a
		// null or unknown URL skips the status update.
		if (this.service != null) {
			this.refreshSessionBar();
			String url = this.service.getCurrentUrl();
			if (url != null && this.service.getGroups().containsKey(url)) {
				GroupModel group = service.getGroups().get(url);
				updateCallStatus(group.status, group.log.toString(), group.title,
						group.title);
			}
		}
	}

	/** Start the requested call once the service is connected. */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		Bundle extras = getIntent().getExtras();
		int callType = extras.getInt("callType");
		// Nothing is started while this.service is still null after the superclass call.
		if (this.service != null) {
			String url;
			switch (callType) {
			case 1:
				GroupModel group = getIntent().getParcelableExtra("callData");
				// The result arrives asynchronously through onGroupCallReceived.
				this.service.callGroup(group.code);
				break;
			case 2:
				ArrayList<ContactModel> contacts = getIntent()
						.getParcelableArrayListExtra("callData");
				Vector<String> users = new Vector<String>();
				for (ContactModel c : contacts) {
					users.add(c.number);
				}
				// A false result means the dial-out did not start, so the waiting dialog is
				// replaced by a busy alert.
				boolean dialoutSuccess = this.service.callContacts(users);

				if (!dialoutSuccess) {
					this.progressDialog.dismiss();
					CustomDialog ad = new AlertDialogBuilder(this)
							.message(getString(R.string.dialout_busy))
							.positiveButton(R.string.alert_dialog_ok,
									new IgnoreClickListener(this)).build();
					ad.show();
				}
				break;
			default:
				// Other call types reopen an existing session named by the groupUrl extra, with no
				// progress dialog.
				url = getIntent().getExtras().getString("groupUrl");
				this.service.setCurrentUrl(url);
				this.showCurrentSession();
				this.refreshSessionBar();
				break;
			}

			// Once the call has started, the waiting dialog becomes cancelable and its key events
			// go to TalkKeyListener.
			if (progressDialog != null) {
				this.progressDialog.setCancelable(true);
				this.progressDialog.setOnKeyListener(new TalkKeyListener(this));
			}

			// Register the broadcast receiver for cancel call
			this.cancelCallReceiver = new CancelCallReceiver(this);
			this.registerReceiver(this.cancelCallReceiver,
					new IntentFilter("orange.poc.client.android.CancelCall"));
		}
	}

}
