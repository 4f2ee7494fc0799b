/*
 * Starts a logout when the confirm button is pressed. It resets the activity's pending-logout
 * state, shows a progress dialog, and then asks the service to log out.
 */
package orange.poc.client.android.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import orange.poc.client.android.R;

final class LogoutClickListener implements DialogInterface.OnClickListener {
        private Main activity;

	LogoutClickListener(Main activity) {
                this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
		Main.resetLogoutPending(this.activity);
		// The dialog is stored on the activity and cannot be cancelled by the user. Its key
		// listener is attached before logout begins.
		this.activity.logoutProgressDialog =
				ProgressDialog.show(this.activity, "", this.activity.getString(R.string.logout_waiting), false, false);
		this.activity.logoutProgressDialog.setOnKeyListener(new SearchKeyListener(this));
		this.activity.service.logout();
	}
}
