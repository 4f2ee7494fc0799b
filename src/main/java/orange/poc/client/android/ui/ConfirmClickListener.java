/*
 * Confirm-button handler that logs in with the user name and password captured when the dialog was
 * built. It reaches Login through the owning register listener's host, and always passes false as
 * the third argument.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class ConfirmClickListener implements
		DialogInterface.OnClickListener {

	private final String userName;
	private final String password;
	private RegisterSubmitClickListener owner;

	ConfirmClickListener(RegisterSubmitClickListener owner, String userName, String password) {
		this.owner = owner;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// 执行登录
		owner.registerHost.login.login(userName, password, false);
	}
}
