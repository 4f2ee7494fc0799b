package orange.poc.client.android.ui;

import android.app.Dialog;

/**
 * The dialog AlertDialogBuilder.build() returns. It holds the AlertDialog itself rather than
 * extending it, so that the dialog's direct superclass stays Dialog (DialogUtils.setDialogShowing).
 */
final class CustomDialog {
	private final Dialog dialog;

	CustomDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	void show() {
		this.dialog.show();
	}

	void setCancelable(boolean flag) {
		this.dialog.setCancelable(flag);
	}
}
