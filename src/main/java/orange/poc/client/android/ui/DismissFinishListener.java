package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class DismissFinishListener implements DialogInterface.OnClickListener {
	private Talk talk;

	DismissFinishListener(Talk talk) {
		this.talk = talk;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.talk.finish();
	}
}
