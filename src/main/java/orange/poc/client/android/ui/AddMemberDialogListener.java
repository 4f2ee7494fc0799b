/*
 * Dialog button handler that opens a second dialog listing the stored contacts not yet in the
 * given group. Checked contacts collect in one shared list, which the OK listener then adds to the
 * group.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.util.AccountManager;

final class AddMemberDialogListener implements DialogInterface.OnClickListener {
	final Main mainActivity;
	private final GroupModel group;
	AddMemberDialogListener(Main main, GroupModel group) {
		this.mainActivity = main;
		this.group = group;
	}
	@Override
	public final void onClick(DialogInterface dialog, int  id) {
		List<ContactModel> contacts = new AccountManager(mainActivity.getApplication()).open().getContacts();
		final List<ContactModel> displayContacts = new ArrayList<ContactModel>(contacts);
		// List.remove(Object) matches by equals; a member that is not among the stored contacts is
		// simply skipped.
		for(int i=0; i<group.members.size(); i++) {
			Object model = group.members.get(i);
			displayContacts.remove(model);
		}
		
		// The check listener fills this list while the dialog is open and the OK listener reads
		// it, so both must get this same instance.
		final List<ContactModel> selectedContacts = new ArrayList<ContactModel>();
		CustomDialog alertDialog = 
				new AlertDialogBuilder(mainActivity)
					.title(R.string.menu_select_title)
					.contactItems(displayContacts, new AddMemberCheckListener(this, selectedContacts))
					.positiveButton(R.string.alert_dialog_ok, new GroupAddContactsListener(this, selectedContacts, group))
					.negativeButton(R.string.alert_dialog_cancel, new AddMemberCancelListener(this))
					.build();
		alertDialog.show();
	}
}
