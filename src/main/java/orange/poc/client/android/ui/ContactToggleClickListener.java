/*
 * Toggles one contact's membership in its ContactAdapter's selectedItems on each click, then tells
 * the adapter's selectionListener, when one is set, the new state: true when added, false when
 * removed.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class ContactToggleClickListener implements View.OnClickListener {
	private ContactAdapter adapter;
	private Object contact;
	
	public ContactToggleClickListener(ContactAdapter contactAdapter, Object object) {
		this.adapter = contactAdapter;
		this.contact = object;
	}

	@Override
	public final void onClick(View v) {
		// Membership in selectedItems is the only record of the state, so repeated clicks
		// alternate between removing and adding.
		if(adapter.selectedItems.contains(contact)) {
			adapter.selectedItems.remove(contact);

			if(this.adapter.selectionListener != null){
				this.adapter.selectionListener.onSelectionChanged(contact, false);
			}
			
		}else{
			adapter.selectedItems.add(contact);

			if(this.adapter.selectionListener != null){
				this.adapter.selectionListener.onSelectionChanged(contact, true);
			}
		}
	}
}
