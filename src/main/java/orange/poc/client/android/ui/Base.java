/*
 * Shared base for call-handling screens: while resumed, it listens for group-call, incoming-call
 * and leave-call broadcasts and reacts with a dialog, a ringtone or a jump to the Talk screen.
 * When this activity is bound as the ServiceConnection to PoCService, the service field is set and
 * one queued incoming call is handled. Incoming calls are drained from service.pendingCalls one at
 * a time, and each is accepted either automatically or after the user confirms.
 */
package orange.poc.client.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.R;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.domain.CallRecord;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.service.PoCBinder;
import orange.poc.client.android.service.PoCService;

import org.wellador.util.SipLog;

public abstract class Base extends Activity implements ServiceConnection {

	/**
	 * Dismissed, if set, when the group-call result arrives; it stays null until some code assigns
	 * it.
	 */
	protected ProgressDialog progressDialog = null;

	/**
	 * Null until onServiceConnected runs; handleNextCall and acceptCall dereference it, so they
	 * need a connected service.
	 */
	protected PoCService service;

	private BroadcastReceiver inComingCallReceiver = new InComingCallReceiver(
			this);

	// Picks the group member dialog layout for the screen height.
	protected static int getGroupMemberLayout() {
		int layout = R.layout.dialog_group_member;
		// Screen height in pixels is stored by Login.onCreate; for example, 800 gives
		// dialog_group_member_800, while an unlisted height such as 480 keeps the default layout.
		switch (AppConfig.screenHeight) {
		case 320:
			layout = R.layout.dialog_group_member_320;
			break;
		case 800:
			layout = R.layout.dialog_group_member_800;
			break;
		case 854:
			layout = R.layout.dialog_group_member_854;
		}
		return layout;
	}

	private BroadcastReceiver groupCallReceiver = new GroupCallReceiver(this);

	private BroadcastReceiver leaveCallReceiver = new LeaveCallReceiver(this);

	/**
	 * Ringtone for incoming calls; it is replaced for each call and released in onDestroy.
	 */
	protected MediaPlayer player;

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}


	/**
	 * Handles the group-call result broadcast, whose extras carry success plus either groupUrl and
	 * groupName or a failure message.
	 */
	protected void onGroupCallReceived(Context context, Intent intent) {

		Bundle b = intent.getExtras();
		boolean success = b.getBoolean("success");
		SipLog.debug("POC", "groupCallReceiver onReceive: " + success);
		if (null != progressDialog) {
			progressDialog.dismiss();
		}

		if (success) {
			Intent talkIntent = new Intent(context, Talk.class);
			String code = b.getString("groupUrl");
			String name = b.getString("groupName");
			talkIntent.putExtra("groupUrl", code);
			talkIntent.putExtra("groupName", name);
			// The call is recorded by group URL only on success, just before Talk opens.
			PrefsStore.appendCallRecord(getApplicationContext(), new CallRecord(
					code));
			startActivity(talkIntent);
		} else {
			String message = b.getString("message");
			// On failure, the broadcast's message is shown with a single OK button.
			new AlertDialogBuilder(context).setMessage(message)
			.setPositiveButton(R.string.alert_dialog_ok,
							new GroupCallFailedListener(this)).create()
							.show();
		}
	}

	// For InComingCallReceiver, which cannot call the private instance method.
	static void handleNextCall(Base base) {
		base.handleNextCall();
	}

	private void handleNextCall() {
		// Takes the head of the queue and skips it when the queue is empty, when an equal entry is
		// still queued further back (so only the last entry rings), or when the service no longer
		// has that call.
		GroupModel g = (GroupModel) service.pendingCalls.poll();
		if ((null == g) || service.pendingCalls.contains(g)
				|| !service.hasCall(g.code)) {
			return;
		}

		// Releasing the previous player before creating a new one keeps at most one ringtone
		// instance alive.
		if (player != null) {
			player.release();
		}
		player = MediaPlayer.create(this, R.raw.incoming);
		player.start();
		Vibrator vibrator = (Vibrator) getApplication().getSystemService(
				VIBRATOR_SERVICE);
		// The vibrate pattern alternates off and on durations in ms: wait 0, buzz 100, pause 200,
		// buzz 300; the repeat index of -1 plays it once.
		long[] pattern = { 0, 100, 200, 300 };
		vibrator.vibrate(pattern, -1);

		String code = g.code;
		String name = g.name;
		// The prompt's $url placeholder is replaced with the group name, not the URL.
		String message = getString(R.string.alert_incoming_call).replace(
				"$url", name) ;
		// With auto-accept set, the call is joined at once with no prompt; otherwise OK accepts
		// and Cancel declines through the listeners.
		if (PrefsStore.isAutoAcceptChecked(getApplication())) {
			acceptCall(this, name, code);
		}else{
			new AlertDialogBuilder(this).setMessage(message)
			.setPositiveButton(R.string.alert_dialog_ok,
							new AcceptCallClickListener(this, name, code))
			.setNegativeButton(R.string.alert_dialog_cancel,
							new DeclineCallClickListener(this, code)).create()
							.show();
		}
	}
	
	/**
	 * Stops the ringtone, then joins the group through the service; on success it opens Talk for
	 * that group and records the call, and otherwise it shows a short toast. player and service
	 * must be non-null, as they are when this is reached from handleNextCall.
	 */
	final void acceptCall(Context context,String name,String code){
		player.stop();
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.setMode(android.media.AudioManager.MODE_IN_CALL);
		audioManager.setMode(android.media.AudioManager.MODE_NORMAL);
		
		if (service.joinGroup(name, code)) {
			Intent talkIntent = new Intent(context, Talk.class);
			talkIntent.putExtra("groupName", name);
			talkIntent.putExtra("groupUrl", code);
			// REORDER_TO_FRONT brings an existing Talk instance forward instead of stacking a new
			// one.
			talkIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PrefsStore.appendCallRecord(this, new CallRecord(
					code));
			startActivity(talkIntent);
		} else {
			Toast.makeText(context, "Accept call failed", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	protected void onLeaveCall(String groupUrl) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		SipLog.debug("POC.Base", "Debug >>>>>>>>>>>>>>>>>>>> onServiceConnected");
		// Only a binder from a component whose short class name ends in PoCService is cast; a
		// failed cast or call is logged and the activity keeps running.
		if (name.getShortClassName().endsWith("PoCService")) {
			try {
				service = ((PoCBinder) binder).getService();
				// Handles one queued call as soon as the service is available.
				handleNextCall();
			} catch (Exception ex) {
				SipLog.error("PoC", "Main bind exception:" + ex, ex);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the ringtone player when the screen goes away.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Receivers are registered in onResume and removed here, so calls are handled only while
		// this screen is in front. The pairing matters because unregistering a receiver that is
		// not registered throws.
		unregisterReceiver(groupCallReceiver);
		unregisterReceiver(inComingCallReceiver);
		unregisterReceiver(leaveCallReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(groupCallReceiver, new IntentFilter("orange.poc.client.android.GroupCall"));
		registerReceiver(inComingCallReceiver, new IntentFilter(
				"orange.poc.client.android.InComingCall"));
		registerReceiver(leaveCallReceiver, new IntentFilter("orange.poc.client.android.LeaveCall"));
	}

}
