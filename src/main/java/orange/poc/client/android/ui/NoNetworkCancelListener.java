/*
 * Dialog button handler that takes no action when pressed.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class NoNetworkCancelListener implements DialogInterface.OnClickListener {
        private Login login;

	NoNetworkCancelListener(Login login) {
                this.login = login;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
	}
}
