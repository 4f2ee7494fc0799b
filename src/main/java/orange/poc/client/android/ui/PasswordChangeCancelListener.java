/*
 * Cancel handler of the change-password dialog. It only calls DialogUtils.setDialogShowing with
 * true, the flag the save handler also passes after a successful change.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.util.DialogUtils;

final class PasswordChangeCancelListener implements
		DialogInterface.OnClickListener {
	private ModifyPasswordClickListener owner;

	PasswordChangeCancelListener(
			ModifyPasswordClickListener modifyPasswordClickListener) {
		this.owner = modifyPasswordClickListener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogUtils.setDialogShowing(dialog, true);
	}
}
