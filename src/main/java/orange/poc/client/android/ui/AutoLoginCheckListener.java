/*
 * Saves the auto-login checkbox state through PrefsStore, using the Login activity's application,
 * each time the box is checked or unchecked.
 */
package orange.poc.client.android.ui;

import android.widget.CompoundButton;

import orange.poc.client.android.util.PrefsStore;

final class AutoLoginCheckListener implements
		CompoundButton.OnCheckedChangeListener {
	private Login login;

	AutoLoginCheckListener(Login login) {
		this.login = login;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
						 final boolean isChecked) {
		PrefsStore.setAutoLoginChecked(login.getApplication(), isChecked);
	}
}
