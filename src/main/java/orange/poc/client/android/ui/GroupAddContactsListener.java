/*
 * Adds the contacts chosen in a dialog to a group, capped at 20 members in total. Each contact is
 * sent to the service one at a time; successes are appended to the group's local member list and
 * failures are collected by name. If the cap would be exceeded, an error alert is shown instead
 * and no request is sent.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import orange.poc.client.android.R;
import orange.poc.client.android.util.DialogUtils;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;

final class GroupAddContactsListener implements DialogInterface.OnClickListener{
	private AddMemberDialogListener presenter;
	private final List contacts;
	private final GroupModel group;
	
	GroupAddContactsListener(AddMemberDialogListener presenter, List contacts, GroupModel group){
		this.presenter = presenter;
		this.contacts = contacts;
		this.group = group;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Example: with 17 members, up to 3 contacts pass this check; 4 contacts go to the error
		// branch.
		if (contacts.size() <= 20 - group.members.size()) {
			// Created lazily, so it stays null when every add succeeds and then no toast appears.
			Vector invitefailusers = null;
			for (int i = 0; i < contacts.size(); i++) {
				int status = this.presenter.mainActivity.service.addGroupMember(group.code, group.name, (ContactModel) contacts.get(i));
				if (status == 200 || status == 201) {
					group.members.add((ContactModel) contacts.get(i));
				} else {
					if (invitefailusers == null) {
						invitefailusers = new Vector();
					}
					invitefailusers.add(((ContactModel) contacts.get(i)).name);

				}
			}
			if (invitefailusers != null) {
				Toast.makeText(this.presenter.mainActivity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
			}
			// Rebuilds the member dialog from the group, whose member list now includes the
			// successful adds.
			DialogUtils.setDialogShowing(dialog, true);
			Main.createMemberDialog(this.presenter.mainActivity, group).show();
		} else {
			DialogUtils.setDialogShowing(dialog, false);
			new AlertDialogBuilder(this.presenter.mainActivity).setMessage(MessageFormat.format(this.presenter.mainActivity.getString(R.string.error_group_member_count), group.members.size(),20 - group.members.size())).setButton(R.string.alert_dialog_ok, new ErrorDismissListener(this,dialog)).create().show();
		}
	}
}
