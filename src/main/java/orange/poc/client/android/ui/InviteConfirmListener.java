/*
 * Runs when the invite dialog's button is pressed and checks the shared selected-contacts list.
 * With at least one contact it shows a confirmation, handing SmsInviteClickListener and
 * ShowInviteDialogListener to DialogUtils.showConfirm, and marks the dialog as showing; with none
 * it marks it not showing and shows a contact-required message.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.util.DialogUtils;

final class InviteConfirmListener implements DialogInterface.OnClickListener {
	final Main mainActivity;
	private final List selectedContacts;
	InviteConfirmListener(Main main, List list) {
		this.mainActivity = main;
		this.selectedContacts = list;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(selectedContacts.size() > 0) {
			DialogUtils.showConfirm(mainActivity, mainActivity.getString(R.string.confirm_invite_friends), new SmsInviteClickListener(this, selectedContacts), new ShowInviteDialogListener(this));
			DialogUtils.setDialogShowing(dialog, true);
		}else{
			DialogUtils.setDialogShowing(dialog, false);
			DialogUtils.showMessage(mainActivity, mainActivity.getString(R.string.error_contact_contact_required));
		}
	}
}
