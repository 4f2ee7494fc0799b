/*
 * Handles a tap on a group member row by checking whether the group's code contains the locally
 * stored phone number from PrefsStore. When it does, a dialog titled with the select-menu title is
 * built listing the group member menu items, and the chosen item goes to a
 * RemoveMemberClickListener given this listener, the group, the tapped position and the member
 * list view. Otherwise the tap does nothing.
 */
package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.util.PrefsStore;

final class GroupMemberItemClickListener implements AdapterView.OnItemClickListener{
	final Main mainActivity;
	private final GroupModel group;
	private final ListView memberListView;
	GroupMemberItemClickListener(Main main, GroupModel group, ListView listView) {
		this.mainActivity = main;
		this.group = group;
		this.memberListView =listView;
	}
	@SuppressWarnings("rawtypes")
	@Override
	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		/**
		 * The member menu is only offered when the group URL contains the local number.
		 */
		if(group.code.contains(PrefsStore.getLocalPhoneNumber(mainActivity))) {
			CustomDialog alertDialog = 
				new AlertDialogBuilder(mainActivity)
					.title(R.string.menu_select_title)
					.items(R.array.menu_select_group_member, new RemoveMemberClickListener(this, group, position, memberListView))
					.build();
			alertDialog.show();
		}
	}
}
