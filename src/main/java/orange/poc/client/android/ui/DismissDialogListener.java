/*
 * Dialog button handler that ignores the button index and hands the dialog to the shared helper
 * with true, just as the alert listener does.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.util.DialogUtils;

final class DismissDialogListener implements DialogInterface.OnClickListener {
        private Main activity;

	DismissDialogListener(Main activity) {
                this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
		DialogUtils.setDialogShowing(dialog, true);
	}
}
