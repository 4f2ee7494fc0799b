/*
 * Keeps a shared list of chosen contacts in step with selection changes, adding the contact when
 * selected and removing it when deselected.
 */
package orange.poc.client.android.ui;

import java.util.List;

import orange.poc.client.android.domain.ContactModel;

final class ContactCheckListener implements SelectionListener {
	private Main mainActivity;
	private final List selectedContacts;
	ContactCheckListener(Main main, List list) {
		this.mainActivity = main;
		this.selectedContacts = list;
	}
	
	@Override
	public final void onSelectionChanged(Object object, boolean selected) {
		// Any object that is not a ContactModel throws ClassCastException here; removing a contact
		// not in the list leaves it unchanged.
		final ContactModel contact = (ContactModel) object;
		if(selected) {
			selectedContacts.add(contact);
		}else{
			selectedContacts.remove(contact);
		}
	}
}
