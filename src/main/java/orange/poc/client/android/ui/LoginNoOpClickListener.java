/*
 * Dialog click handler that takes no action on click; it holds a Login reference given at
 * construction.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class LoginNoOpClickListener implements DialogInterface.OnClickListener {
	private Login login;
	
	LoginNoOpClickListener(Login login) {
		this.login = login;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		//Nothing to do here
		
	}
}
