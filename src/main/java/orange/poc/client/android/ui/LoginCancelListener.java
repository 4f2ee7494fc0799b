/*
 * When a Login dialog is cancelled, it asks the Login activity to show the dialog with id 2.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class LoginCancelListener implements
		DialogInterface.OnCancelListener {
	
	private Login login;

	LoginCancelListener(Login login) {
		this.login = login;
	}
	
	@Override
	public final void onCancel(DialogInterface of) {
		this.login.showDialog(2);
	}
}
