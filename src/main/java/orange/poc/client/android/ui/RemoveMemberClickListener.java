/*
 * Handles the option chosen for a group member. Option 0 asks the service to remove the member at
 * the stored position, identified by number and group code, then rebuilds the list view's adapter
 * from the group's members.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.widget.ListView;

import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;

final class RemoveMemberClickListener implements DialogInterface.OnClickListener{
	private GroupMemberItemClickListener host;
	private final GroupModel group;
	private final int position;
	private final ListView listView;
	
	RemoveMemberClickListener(GroupMemberItemClickListener host, GroupModel group, int position, ListView listView){
		this.host = host;
		this.group = group;
		this.position = position;
		this.listView = listView;
	}
	@Override
	public final void onClick(DialogInterface dialog, int item) {
		switch (item) {
			case 0 :
				int status = host.mainActivity.service.removeGroupMember(((ContactModel) this.group.members.get(position)).number, this.group.code);
				if (status == 200 || status == 201) {
					// The local list changes only on status 200 or 201, but the adapter is rebuilt
					// either way.
					this.group.members.remove(position);
				}
				listView.setAdapter(new ContactAdapter(host.mainActivity, this.group.members, false, true));
				break;
		}
	}
}
