package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class ErrorDismissListener implements DialogInterface.OnClickListener {
	private GroupAddContactsListener host;
	private final DialogInterface parentDialog;

	ErrorDismissListener(GroupAddContactsListener host, DialogInterface parentDialog) {
		this.host = host;
		this.parentDialog = parentDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// the contact picker (parentDialog) was kept open: the user goes back to it
	}
}
