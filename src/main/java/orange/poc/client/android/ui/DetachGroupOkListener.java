/*
 * Confirms leaving a group: the service leaves the current group URL, then the talk screen moves
 * to the next session or closes.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class DetachGroupOkListener implements DialogInterface.OnClickListener{
	private DetachGroupClickListener listener;
	DetachGroupOkListener(DetachGroupClickListener listener) {
		this.listener = listener;
	}
	@Override
	public final void onClick(DialogInterface dialog, int item) {
		listener.talk.service.leaveGroup(listener.talk.service.getCurrentUrl());
		listener.talk.switchToNextSession();
	}
}
