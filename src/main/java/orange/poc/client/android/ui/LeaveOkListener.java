package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class LeaveOkListener implements DialogInterface.OnClickListener {
	private Talk talk;

	LeaveOkListener(Talk talk) {
		this.talk = talk;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.talk.switchToNextSession();
	}
}
