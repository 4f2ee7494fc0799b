/*
 * Validates and submits the change-password dialog. Each of the three fields is checked in turn
 * and gets its own error text. All three are checked even after one fails, so every bad field is
 * flagged at once. Only when every check passes does it call AccountService.changePassword with
 * the stored local phone number, then report success or failure with a message. setDialogShowing
 * gets true only after a successful change.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import orange.poc.client.android.R;
import orange.poc.client.android.util.AccountService;
import orange.poc.client.android.util.DialogUtils;
import orange.poc.client.android.util.PrefsStore;

final class PasswordChangeSaveListener implements DialogInterface.OnClickListener {
	private final View dialogView;
	private ModifyPasswordClickListener owner;

	PasswordChangeSaveListener(
			ModifyPasswordClickListener modifyPasswordClickListener, View view) {
		this.owner = modifyPasswordClickListener;
		this.dialogView = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Starts true and is cleared by any failed check. It decides between calling the service
		// and passing false to setDialogShowing.
		boolean validate = true;
		TextView oldLoginPasswordText = (TextView) dialogView
				.findViewById(R.id.setting_old_login_password_edit);
		String oldLoginPassword = oldLoginPasswordText.getText().toString();
		// Empty input gets the required-field message, formatted with the label of the old
		// password field.
		if (oldLoginPassword == null || oldLoginPassword.length() == 0) {
			oldLoginPasswordText.setError(MessageFormat.format(
					owner.setting
							.getString(R.string.validate_required),
					owner.setting
							.getString(R.string.setting_old_login_password)));
			validate = false;
		} else {
			// matches() requires the whole string to be 1 to 20 ASCII letters or digits. For
			// example, "abc123" passes, while "abc!" and a 21-character string fail. The same 20
			// fills the error message.
			Pattern pattern = Pattern
					.compile("[a-zA-Z0-9]{1," + 20 + "}");
			if (!pattern.matcher(oldLoginPassword).matches()) {
				oldLoginPasswordText.setError(MessageFormat.format(owner.setting.getString(
						R.string.validate_password_not_valid), new Object[]{Integer.valueOf(20)}));
				validate = false;
			}
		}
		TextView newLoginPasswordText = (TextView) this.dialogView
				.findViewById(R.id.setting_new_login_password_edit);
		String newLoginPassword = newLoginPasswordText.getText().toString();
		if (newLoginPassword == null ||
				newLoginPassword.length() == 0) {
			newLoginPasswordText.setError(MessageFormat.format(owner.setting.getString(
					R.string.validate_required), new Object[]{owner.setting
					.getString(R.string.setting_new_login_password)}));
			validate = false;
		} else {
			Pattern pattern = Pattern
					.compile("[a-zA-Z0-9]{1," + 20 + "}");
			if (!pattern.matcher(newLoginPassword).matches()) {
				newLoginPasswordText.setError(MessageFormat.format(owner.setting.getString(
						R.string.validate_password_not_valid), new Object[]{Integer.valueOf(20)}));
				validate = false;
			}
		}
		TextView confirmNewLoginPasswordText = (TextView) dialogView
				.findViewById(R.id.setting_confirm_new_login_password_edit);
		String confirmNewLoginPassword = confirmNewLoginPasswordText.getText()
				.toString();
		// The confirmation is only compared with the new password, not pattern-checked. A
		// mismatch, such as a new password of "abc1" with a confirmation of "abc2", gets the
		// not-matched error.
		if (confirmNewLoginPassword == null ||
				confirmNewLoginPassword.length() == 0) {
			confirmNewLoginPasswordText.setError(MessageFormat.format(owner.setting.getString(
					R.string.validate_required), new Object[]{owner.setting
					.getString(R.string.setting_confirm_new_login_password)}));
			validate = false;
		} else if (!confirmNewLoginPassword.equals(newLoginPassword)) {
			confirmNewLoginPasswordText
					.setError(MessageFormat
							.format(owner.setting.getString(R.string.validate_not_matched), new Object[]{owner.setting
									.getString(R.string.setting_confirm_new_login_password)}));
			validate = false;
		}
		if (validate) {
			// The confirmed password is sent as the new one, because it equals newLoginPassword
			// once validation has passed.
			boolean isLogged = AccountService.changePassword(
					PrefsStore.getLocalPhoneNumber(this.owner.setting.getApplication()),
					oldLoginPassword, confirmNewLoginPassword);
			if (isLogged) {
				DialogUtils.setDialogShowing(dialog, true);
				DialogUtils
						.showMessage(
								owner.setting,
								MessageFormat
										.format(owner.setting
														.getText(R.string.setting_login_password_modify_success)
														.toString(), "@TODO"));
			} else {
				DialogUtils.setDialogShowing(dialog, false);
				DialogUtils
						.showMessage(
								owner.setting,
								MessageFormat
										.format(owner.setting
														.getText(R.string.setting_login_password_modify_failure)
														.toString(), "@TODO"));
			}
		} else {
			DialogUtils.setDialogShowing(dialog, false);
		}
	}
}
