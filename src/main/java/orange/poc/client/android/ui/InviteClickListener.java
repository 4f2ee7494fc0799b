/*
 * Opens a multi-choice dialog of the user's contacts for inviting them into the current session.
 */
package orange.poc.client.android.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.util.AccountManager;

final class InviteClickListener implements View.OnClickListener{
	final Talk talk;
	
	InviteClickListener(Talk talk){ 
		this.talk = talk; 
	}
	@Override
	public final void onClick(View v) {
		List accounts = new AccountManager(this.talk.getApplication()).open().getContacts();
		// This one list is handed to both the check listener and the send listener, so boxes
		// ticked in the dialog are what the OK button reads.
		final List checkedAccounts = new ArrayList();
		AlertDialogBuilder builder = new AlertDialogBuilder(this.talk);
		// The "$url" placeholder in the title text is replaced with the current session URL before
		// the dialog is built and shown.
		builder.setTitle(this.talk.getResources().getString(R.string.title_invite_user).replace("$url", this.talk.service.getCurrentUrl())).setMultiChoiceItems(accounts, new ContactInviteCheckListener(this, checkedAccounts)).setPositiveButton(R.string.alert_dialog_ok, new InviteSendClickListener(this, checkedAccounts)).setButton(R.string.alert_dialog_cancel, new CancelInviteClickListener(this)).create().show();
	}
}
