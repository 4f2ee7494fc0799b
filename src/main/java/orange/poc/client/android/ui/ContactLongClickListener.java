/*
 * Opens a context menu when a contact row is long-pressed. The contact is looked up in the
 * adapter's current rows, not the list given to the constructor. The menu's choices are handled by
 * a ContactMenuListener, which gets that same shown list, position and row view.
 */
package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;

final class ContactLongClickListener implements AdapterView.OnItemLongClickListener {
	final Main activity;
	private final List contacts;

	ContactLongClickListener(Main activity, List contacts) {
                this.activity = activity;
		this.contacts = contacts;
	}
	
	public boolean onItemLongClick(AdapterView adapter, final View itemView, final int position, final long id) {
		// the rows the adapter shows, which the filter may have narrowed
		final List shown = ((BaseListAdapter) adapter.getAdapter()).items;
		final ContactModel contact = (ContactModel) shown.get(position);
		// Blocked and unblocked contacts get different menu arrays, so the third entry offers the
		// opposite action.
		final int menu = !contact.blocked ? R.array.menu_select_contact_unblocked : R.array.menu_select_contact_blocked;
		new AlertDialogBuilder(this.activity).setTitle(R.string.menu_select_title).setItems(menu, new ContactMenuListener(this, contact, shown, position, itemView)).create().show();
		// Returning true consumes the long press, so Android does not also deliver it as an item
		// click that would toggle selection.
		return true;
	}
}
