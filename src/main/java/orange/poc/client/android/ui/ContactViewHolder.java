package orange.poc.client.android.ui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class ContactViewHolder {
	private ContactAdapter adapter;
	ImageView statusIcon;
	TextView title;
	TextView summary;
	CheckBox checkBox;

	ContactViewHolder(ContactAdapter adapter) {
		this.adapter = adapter;
	}
}
