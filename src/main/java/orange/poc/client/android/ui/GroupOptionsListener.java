/*
 * Handles the group options menu by item index. 0 opens a Talk call for the group, 1 edits it, 2
 * adds a member and 3 asks before deleting it. Other indices do nothing.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.GroupModel;

final class GroupOptionsListener implements DialogInterface.OnClickListener {
	final Main activity;
	private final GroupModel group;

	GroupOptionsListener(Main activity, GroupModel group) {
                this.activity = activity;
		this.group = group;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		switch (paramInt) {
		case 0:
			Intent intent = new Intent(this.activity, Talk.class);
			// callType 1 tells Talk that callData holds a single group.
			intent.putExtra("callType", 1);
			intent.putExtra("callData", group);
			activity.startActivity(intent);
			break;
		case 1:
			Main.editGroupDialog(activity, group).show();
			break;
		case 2:
			Main.createMemberDialog(activity, group).show();
			break;
		case 3:
			// Deletion runs only from the OK button. The message names the group by replacing
			// $groupName.
			new AlertDialogBuilder(activity)
			.setMessage(this.activity.getString(R.string.alert_delete_group).replace("$groupName", group.name))
			.setPositiveButton(R.string.alert_dialog_ok, new DeleteGroupOkListener(this, group))
			.setNegativeButton(R.string.alert_dialog_cancel, new DeleteGroupCancelListener(this))
			.create().show();
			break;
		}
	}
}
