/*
 * Asks for confirmation before detaching from a group on the Talk screen. A click opens an alert
 * whose OK button runs DetachGroupOkListener and whose cancel button runs ClosePromptListener,
 * each given this listener.
 */
package orange.poc.client.android.ui;

import android.view.View;

import orange.poc.client.android.R;

final class DetachGroupClickListener implements View.OnClickListener {
        final Talk talk;

	DetachGroupClickListener(Talk talk) {
                this.talk = talk;
	}

	public void onClick(View v) {
	    new AlertDialogBuilder(talk)
		.setMessage(talk.getString(R.string.alert_detach_group))
		.setPositiveButton(R.string.alert_dialog_ok, new DetachGroupOkListener(this))
		.setNegativeButton(R.string.alert_dialog_cancel, new ClosePromptListener(this))
		.create().show();
	}
}
