/*
 * Filters Main's list as the search text changes. On each change it looks up the main list view
 * and, if its adapter is Filterable, passes the text to that adapter's filter.
 */
package orange.poc.client.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import orange.poc.client.android.R;

final class SearchTextWatcher implements TextWatcher{
	private Main main;
	
	SearchTextWatcher(Main main){ this.main = main; }
	
	@Override
	public final void afterTextChanged(Editable s) {
		
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		ListView listView = (ListView) main.findViewById(R.id.main_list_view);
		ListAdapter listAdapter = listView.getAdapter();
		// Adapters that are not Filterable leave the list unchanged.
		if (listAdapter instanceof Filterable) {
			Filterable filterable = (Filterable) listAdapter;
			filterable.getFilter().filter(s);
		}
	}
}
