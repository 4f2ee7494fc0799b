/*
 * Handles OK in the forgot-password dialog. It reads the mobile number from the dialog view and
 * marks the field with an error when it is empty; otherwise it asks AccountService for a password
 * reset and reports the outcome with a message.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import orange.poc.client.android.R;
import orange.poc.client.android.util.AccountService;
import orange.poc.client.android.util.DialogUtils;

final class ForgotPasswordSubmitListener implements
		DialogInterface.OnClickListener {
	private final View view;
	private ForgotPasswordClickListener owner;

	ForgotPasswordSubmitListener(
			ForgotPasswordClickListener forgotPasswordClickListener, View view) {
		this.owner = forgotPasswordClickListener;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		boolean validate = true;
		EditText mobileEditText = (EditText) view
				.findViewById(R.id.register_mobile);
		String mobile = mobileEditText.getText().toString();
		// An empty field, such as "", gets the required-number error and skips the service call,
		// and setDialogShowing then gets false.
		if (mobile == null || mobile.length() == 0) {
			mobileEditText.setError(owner.login
					.getString(R.string.error_telphone_number_required));
			validate = false;
		}
		if (validate) {
			boolean isLogged = AccountService.requestPasswordReset(mobile);
			// When requestPasswordReset returns true, setDialogShowing gets true and the success
			// text is shown. When it returns false, setDialogShowing gets false and the failure
			// text is shown.
			if (isLogged) {
				DialogUtils.setDialogShowing(dialog, true);
				DialogUtils
						.showMessage(
								owner.login,
								owner.login
										.getText(R.string.forgot_password_request_success)
										.toString());
			} else {
				DialogUtils.setDialogShowing(dialog, false);
				DialogUtils
						.showMessage(
								owner.login,
								owner.login
										.getText(R.string.forgot_password_request_failure)
										.toString());
			}
		} else {
			DialogUtils.setDialogShowing(dialog, false);
		}
	}
}
