/*
 * Opens the change-password dialog from the Setting screen. It inflates the password layout and
 * builds an alert whose Save button goes to PasswordChangeSaveListener, which gets that view, and
 * whose Cancel button goes to PasswordChangeCancelListener.
 */
package orange.poc.client.android.ui;

import android.view.LayoutInflater;
import android.view.View;

import orange.poc.client.android.R;

final class ModifyPasswordClickListener implements View.OnClickListener {
	/**
	 * Read by PasswordChangeSaveListener for its strings, messages and the application.
	 */
	final Setting setting;

	ModifyPasswordClickListener(Setting setting) {
		this.setting = setting;
	}

	@Override
	public final void onClick(View bar) {
		View modifyPasswordView = LayoutInflater.from(this.setting).inflate(
				R.layout.dialog_modify_login_password, null);
		new AlertDialogBuilder(this.setting)
				.setTitle(R.string.setting_login_password_title)
				.setView(modifyPasswordView)
				.setPositiveButton(R.string.dialog_save_button,
						new PasswordChangeSaveListener(this,
								modifyPasswordView))
				.setNegativeButton(R.string.alert_dialog_cancel,
						new PasswordChangeCancelListener(this)).create().show();
	}
}
