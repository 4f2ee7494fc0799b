/*
 * Toggles selection of the tapped contact row in the activity's contact adapter, passing both the
 * row view and its position.
 */
package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;

final class ContactItemClickListener implements AdapterView.OnItemClickListener {
        private Main activity;

	ContactItemClickListener(Main activity) {
                this.activity = activity;
	}

	public void onItemClick(AdapterView adapter, final View v, final int position, final long id) {
		this.activity.contactAdapter.toggleSelection(v, position);
	}
}
