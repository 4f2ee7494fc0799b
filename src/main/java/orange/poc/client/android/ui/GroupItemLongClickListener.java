/*
 * Long-press counterpart of the group click handler, opening the same group menu for the pressed
 * row.
 */
package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import orange.poc.client.android.domain.GroupModel;

final class GroupItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private Main activity;
	private final ListView lv;
	private final List groups;

	GroupItemLongClickListener(Main activity, ListView listView, List groups) {
                this.activity = activity;
		this.lv = listView;
		this.groups = groups;
	}

	public boolean onItemLongClick(AdapterView adapter, final View v, final int position, final long id) {
		Main.showGroupMenu(this.activity, (GroupModel) adapter.getItemAtPosition(position));
		// Returning true marks the long press as consumed, so Android does not also deliver a
		// normal click for it.
		return true;
	}
}
