/*
 * Renders contacts as list rows with a title, a summary, an optional status icon and a checkbox,
 * and tracks which items the user has checked. getView builds a row or reuses one, keeping a
 * ContactViewHolder in the view tag. toggleSelection flips an item's membership in selectedItems
 * and updates that holder's checkbox. The constructor chosen decides the layout (with or without a
 * status icon) and whether checkboxes are hidden for every row, hidden only for contacts of type
 * 2, or left as they are.
 */
package orange.poc.client.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;

public final class ContactAdapter extends BaseListAdapter {
	private boolean checkboxVisible = false;
	/**
	 * Holds the selected items themselves, matched with contains and remove, so a selection
	 * follows the object rather than its row position.
	 */
	ArrayList selectedItems = new ArrayList();
	SelectionListener selectionListener;
	private boolean showStatus;
	private boolean hideCheckbox = false;
	private LayoutInflater inflater;

	/**
	 * Shows status icons. This is the only constructor that sets checkboxVisible, which turns on
	 * the per-contact check that hides the checkbox for type 2 contacts.
	 */
	public ContactAdapter(final Context context, List contacts) {
		this(context, contacts, true, false);
		this.checkboxVisible = true;
	}

	public ContactAdapter(final Context context, List contacts,
						  final boolean showStatus, final boolean hideCheckbox) {
		super(context, contacts);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showStatus = showStatus;
		this.hideCheckbox = hideCheckbox;
	}

	public ContactAdapter(final Context context, List contacts,
						  final SelectionListener selectListener) {
		super(context, contacts);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showStatus = false;
		this.selectionListener = selectListener;
	}

	public ContactAdapter(final Context context, List contacts, byte b) {
		super(context, contacts);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showStatus = true;
	}

	public final ArrayList getSelectedItems() {
		return selectedItems;
	}

	public final void toggleSelection(View view, int position) {
		Object selectedItem = this.getItem(position);
		// Expects a row made by getView, whose tag is a ContactViewHolder; any other view fails
		// this cast.
		ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
		if (this.selectedItems.contains(selectedItem)) {
			selectedItems.remove(selectedItem);
			viewHolder.checkBox.setChecked(false);
		} else {
			selectedItems.add(selectedItem);
			viewHolder.checkBox.setChecked(true);
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		ContactViewHolder viewHolder = null;
		Object selectedItem = this.getItem(position);
		if (convertView == null) {
			viewHolder = new ContactViewHolder(this);
			if (showStatus) {
				rowView = this.inflater.inflate(
						R.layout.presence_list_item_enable_status, parent, false);
				viewHolder.statusIcon = (ImageView) rowView
						.findViewById(R.id.presence_item_status);
			} else {
				rowView = this.inflater.inflate(
						R.layout.presence_list_item_disable_status, null);
			}

			viewHolder.title = (TextView) rowView
					.findViewById(R.id.presence_item_title);
			viewHolder.summary = (TextView) rowView
					.findViewById(R.id.presence_item_summary);
			viewHolder.checkBox = (CheckBox) rowView
					.findViewById(R.id.presence_item_checkbox);
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (ContactViewHolder) rowView.getTag();
		}
		// The click listener is replaced on each bind because a recycled row may now show a
		// different item.
		viewHolder.checkBox.setOnClickListener(
				new ContactToggleClickListener(this, selectedItem));
		if (showStatus) {
			if (selectedItem instanceof ContactModel) {
				ContactModel contact = (ContactModel) selectedItem;
				// The contact's display type becomes the level of the status icon's background
				// drawable, which picks the state image drawn.
				viewHolder.statusIcon.getBackground().setLevel(
						contact.getDisplayType());
			}
		}
		Object item = this.getItem(position);
		viewHolder.title.setText(item.toString());
		if (item instanceof ContactModel) {
			ContactModel contact = (ContactModel) item;
			viewHolder.summary.setText(contact.getUserPart());
		}
		// Checked state is reset from selectedItems on every bind, so a recycled row does not keep
		// the previous item's check mark.
		viewHolder.checkBox.setChecked(this.selectedItems.contains(selectedItem));
		// hideCheckbox takes priority over checkboxVisible. When neither is set, the checkbox
		// keeps whatever visibility the layout or the recycled row already had.
		if (this.hideCheckbox) {
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
		} else if (this.checkboxVisible) {
			if (selectedItem instanceof ContactModel) {
				ContactModel contact = (ContactModel) selectedItem;
				if (contact.type == 2) {
					viewHolder.checkBox.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.checkBox.setVisibility(View.VISIBLE);
				}
			}
		}
		return rowView;
	}
}
