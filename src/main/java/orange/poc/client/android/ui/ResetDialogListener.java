/*
 * Dialog button handler that, for any button, calls Main.resetLogoutPending on the main activity.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class ResetDialogListener implements DialogInterface.OnClickListener {
        private Main activity;

	ResetDialogListener(Main activity) {
                this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
		Main.resetLogoutPending(this.activity);
	}
}
