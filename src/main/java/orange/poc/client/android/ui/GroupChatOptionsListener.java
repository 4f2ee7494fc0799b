/*
 * Option-list handler for a group's menu: index 0 starts the Talk activity for that group, and
 * index 1 shows the group's member dialog.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import orange.poc.client.android.domain.GroupModel;

final class GroupChatOptionsListener implements DialogInterface.OnClickListener {
	private final GroupModel group;

        private Main activity;

	GroupChatOptionsListener(Main activity, GroupModel group) {
                this.activity = activity;
		this.group = group;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// Any other index is ignored.
		switch (paramInt) {
		case 0:
			Intent intent = new Intent(this.activity, Talk.class);
			// Talk receives the group object itself as callData, together with callType 1.
			intent.putExtra("callType", 1);
			intent.putExtra("callData", group);
			activity.startActivity(intent);
			break;
		case 1:
			Main.createMemberDialog(activity, group).show();
			break;
		}
	}
}
