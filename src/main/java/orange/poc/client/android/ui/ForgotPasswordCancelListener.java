/*
 * Negative-button handler of the forgot-password dialog. It only passes the dialog and true to
 * DialogUtils.setDialogShowing, the same flag the submit handler passes after a successful
 * request.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.util.DialogUtils;

final class ForgotPasswordCancelListener implements
		DialogInterface.OnClickListener {
	private ForgotPasswordClickListener owner;

	ForgotPasswordCancelListener(ForgotPasswordClickListener forgotPasswordClickListener) {
		this.owner = forgotPasswordClickListener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogUtils.setDialogShowing(dialog, true);
	}
}
