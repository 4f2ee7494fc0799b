/*
 * Dialog button handler that ignores which button was pressed and only passes the dialog to the
 * shared helper with the flag set to true.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.util.DialogUtils;

final class DismissAlertListener implements DialogInterface.OnClickListener {
        private Main activity;

	DismissAlertListener(Main activity) {
                this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int i) {
		DialogUtils.setDialogShowing(dialog, true);
	}
}
