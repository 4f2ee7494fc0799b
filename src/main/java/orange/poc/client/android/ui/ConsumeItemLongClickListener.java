/*
 * Long-click listener that returns true for every item, telling the AdapterView the long press was
 * handled so no further long-press handling follows.
 */
package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;

final class ConsumeItemLongClickListener implements AdapterView.OnItemLongClickListener {
	private Main mainActivity;
	ConsumeItemLongClickListener(Main main) {
		this.mainActivity = main;
	}
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}
}
