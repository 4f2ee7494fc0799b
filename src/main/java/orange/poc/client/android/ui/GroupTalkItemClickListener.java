/*
 * Row click handler that opens a Talk screen for a group, passing its name and code as extras,
 * after checking that the adapter and the service's group list have equal counts.
 */
package orange.poc.client.android.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import orange.poc.client.android.domain.GroupModel;

final class GroupTalkItemClickListener implements AdapterView.OnItemClickListener {
        private Main activity;
	private final ListView lv;
	private final List groups;

	GroupTalkItemClickListener(Main activity, ListView listView, List groups) {
                this.activity = activity;
		this.lv = listView;
		this.groups = groups;
	}

	public void onItemClick(AdapterView adapter, final View v, final int position, final long id) {
		// A count mismatch means the shown rows may not line up with the groups list indexed
		// below, so the view is redrawn and the user is told to retry.
		if (lv.getAdapter().getCount() != activity.service.getGroups().size()) {
                        lv.invalidate();
                        Toast.makeText(activity, "Refresh from server, try again", Toast.LENGTH_SHORT).show();
                } else {
                        Intent intent = new Intent(activity, Talk.class);
			intent.putExtra("groupName", ((GroupModel) groups.get(position)).name);
			intent.putExtra("groupUrl", ((GroupModel) groups.get(position)).code);
                        activity.startActivity(intent);
                }
	}
}
