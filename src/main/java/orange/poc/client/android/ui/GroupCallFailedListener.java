package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class GroupCallFailedListener implements DialogInterface.OnClickListener {
	private Base base;

	GroupCallFailedListener(Base base) {
		this.base = base;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
