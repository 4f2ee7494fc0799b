/*
 * Reacts to speech-status broadcasts for a group session. If the broadcast's group is the session
 * on screen, it passes the status, the group's log text, the message and the speaker to the Talk
 * screen. Otherwise it finds that group's button in the session bar and sets its status there.
 */
package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import orange.poc.client.android.domain.GroupModel;

final class GroupSpeechReceiver extends BroadcastReceiver {
	private Talk talk;
	
	GroupSpeechReceiver(Talk talk){ 
		this.talk = talk; 
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String groupUrl = intent.getStringExtra("groupUrl");
		// A missing "status" extra arrives as -1.
		int status = intent.getIntExtra("status", -1);
		Log.d("PoC", "Debug >>> groupSpeachReceiver >> 1 >> " + groupUrl + " >> " + status);
		// groupUrl is the receiver of equals, so every broadcast must carry the "groupUrl" extra.
		if (groupUrl.equals(this.talk.service.getCurrentUrl())) {
			// The current session's group must be in the service's group map, because its code and
			// log are read next.
			GroupModel group = (GroupModel) this.talk.service.getGroups().get(groupUrl);
			String message = intent.getStringExtra("message");
			String speaker = intent.getStringExtra("speaker");
			Log.d("PoC", "Debug >>> groupSpeachReceiver >> 2 >> " + group.code + " >> " + message + " >> " + speaker);
			this.talk.updateCallStatus(status, group.log.toString(), message, speaker);
		} else {
			// the broadcast is for another session: update its button in the session bar
			for (int i = 0; i < this.talk.sessionBar.getChildCount(); i++) {
				View v = this.talk.sessionBar.getChildAt(i);
				if (v instanceof StatusButton) {
					StatusButton btn = (StatusButton) v;
					if (btn.identifier.equals(groupUrl)) {
						btn.setStatus(status);
						return;
					}
				}
			}
		}
	}
}
