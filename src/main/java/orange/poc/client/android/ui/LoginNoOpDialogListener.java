/*
 * Dialog click handler that takes no action on click; it holds a Login reference given at
 * construction.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class LoginNoOpDialogListener implements DialogInterface.OnClickListener {
	private Login login;
	
	LoginNoOpDialogListener(Login login) {
		this.login = login;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// nothing to do here
		
	}
}
