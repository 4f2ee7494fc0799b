package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;

final class ContactRowClickListener implements AdapterView.OnItemClickListener {
	private AlertDialogBuilder builder;

	ContactRowClickListener(AlertDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public final void onItemClick(AdapterView adapter, View v, int position, long id) {
		// a tap on the row works as a tap on its check box, which records and reports the selection
		((ContactViewHolder) v.getTag()).checkBox.performClick();
	}
}
