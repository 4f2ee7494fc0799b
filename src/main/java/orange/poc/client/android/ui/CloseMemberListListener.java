package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class CloseMemberListListener implements DialogInterface.OnClickListener {
	private Talk talk;

	CloseMemberListListener(Talk talk) {
		this.talk = talk;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.talk.memberListShown = false;
	}
}
