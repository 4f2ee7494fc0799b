/*
 * Confirms deletion of a group by asking the service to delete it by code. On status 200 or 201
 * the group list is reloaded; any other status shows a short operator-failure toast.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.GroupModel;

final class DeleteGroupOkListener implements DialogInterface.OnClickListener{
	private GroupOptionsListener host;
	private final GroupModel group;
	
	DeleteGroupOkListener(GroupOptionsListener host, GroupModel group){
		this.host = host;
		this.group = group;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		 int status = host.activity.service.deleteGroup(group.code);
		if (status == 200 || status == 201) {
			host.activity.loadGroups();
		} else {
			Toast.makeText(host.activity, R.string.operator_failure, Toast.LENGTH_SHORT).show();
		}
	}
}
