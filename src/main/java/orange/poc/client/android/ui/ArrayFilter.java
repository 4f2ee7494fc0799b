package orange.poc.client.android.ui;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the adapter's items: those whose text, or a word of it, starts with the prefix.
 */
final class ArrayFilter extends Filter {
	private BaseListAdapter adapter;

	ArrayFilter(BaseListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence prefix) {
		ArrayList values;
		synchronized (this.adapter.lock) {
			if (this.adapter.backupItems == null) {
				this.adapter.backupItems = new ArrayList(this.adapter.items);
			}
			values = new ArrayList(this.adapter.backupItems);
		}
		if (prefix != null && prefix.length() > 0) {
			String prefixString = prefix.toString().toLowerCase();
			ArrayList newValues = new ArrayList();
			for (Object value : values) {
				String text = value.toString().toLowerCase();
				if (text.startsWith(prefixString)) {
					newValues.add(value);
				} else {
					for (String word : text.split(" ")) {
						if (word.startsWith(prefixString)) {
							newValues.add(value);
							break;
						}
					}
				}
			}
			values = newValues;
		}
		FilterResults results = new FilterResults();
		results.values = values;
		results.count = values.size();
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		this.adapter.items = (List) results.values;
		if (results.count > 0) {
			this.adapter.notifyDataSetChanged();
		} else {
			this.adapter.notifyDataSetInvalidated();
		}
	}
}
