/*
 * Checks the phone and password fields when clicked and, if both are non-empty, passes them to
 * Login.login with the quitFromMain flag.
 */
package orange.poc.client.android.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import orange.poc.client.android.util.PrefsStore;

final class LoginClickListener implements View.OnClickListener {
	private final TextView passwordView;
	private final TextView nameView;
	private Login login;
	private final boolean quitFromMain;

	LoginClickListener(Login login, TextView mobileText, TextView passwordText, boolean quitFromMain) {
		this.login = login;
		nameView = mobileText;
		passwordView = passwordText;
		this.quitFromMain = quitFromMain;
	}

	@Override
	public final void onClick(View bar) {
		String phone = nameView.getText().toString();
		// Phone is checked first; when it is empty, the password is not examined and only the
		// phone hint turns red.
		if (phone != null && phone.length() != 0) {
			String password = passwordView.getText().toString();
			if (password != null && password.length() != 0) {
				login.login(phone, password, quitFromMain);
			} else {
				passwordView.setHintTextColor(Color.rgb(255, 81, 81));
				// An empty password also clears the stored password, so no earlier value stays
				// saved.
				PrefsStore.saveLoginPassword(this.login.getApplicationContext(), "");
			}
		} else {
			nameView.setHintTextColor(Color.rgb(255, 81, 81));
			PrefsStore.saveLoginPhoneNumber(this.login.getApplicationContext(), "");
		}
	}
}
