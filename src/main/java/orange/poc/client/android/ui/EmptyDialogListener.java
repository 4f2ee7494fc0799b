package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class EmptyDialogListener implements DialogInterface.OnClickListener{
	private Main mainActivity;

	EmptyDialogListener(Main main) {
		this.mainActivity = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
