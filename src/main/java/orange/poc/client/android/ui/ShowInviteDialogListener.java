/*
 * Has the host's Main activity show the dialog registered under the invite-friends menu id.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.R;

final class ShowInviteDialogListener implements DialogInterface.OnClickListener{
	private InviteConfirmListener host;
	
	ShowInviteDialogListener(InviteConfirmListener host){
		this.host = host;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.host.mainActivity.showDialog(R.id.main_menu_invite_friends);
	}
}
