/*
 * Short-click handler for a group list: it reads the clicked row's item from the adapter, casts it
 * to a group, and asks the main activity to show that group's menu. The adapter must hold
 * GroupModel items, or the cast throws.
 */
package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import orange.poc.client.android.domain.GroupModel;

final class GroupItemClickListener implements AdapterView.OnItemClickListener {
	private final ListView lv;
	private final List groups;
        private Main activity;

	GroupItemClickListener(Main activity, ListView listView, List groups) {
                this.activity = activity;
		this.lv = listView;
		this.groups = groups;
	}

	public void onItemClick(AdapterView adapter, final View v, final int position, final long id) {
		Main.showGroupMenu(this.activity, (GroupModel) adapter.getItemAtPosition(position));
	}
}
