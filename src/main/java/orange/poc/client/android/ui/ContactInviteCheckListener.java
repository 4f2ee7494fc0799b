/*
 * Keeps a shared selection list in step with checkbox changes in the invite picker, adding each
 * checked contact and removing it when it is unchecked.
 */
package orange.poc.client.android.ui;

import java.util.List;

import orange.poc.client.android.domain.ContactModel;

final class ContactInviteCheckListener implements SelectionListener{
	private InviteClickListener invite;
	/**
	 * Supplied by the caller and changed in place, so the caller sees every addition and removal.
	 */
	private final List selected;
	
	ContactInviteCheckListener(InviteClickListener invite, List selected){ 
		this.invite = invite; 
		this.selected = selected;
	}
	@Override
	public final void onSelectionChanged(Object currentSelected, boolean isChecked) {
		ContactModel contact = (ContactModel) currentSelected;
		if (isChecked) {
			selected.add(contact);
		} else {
			// List.remove(Object) drops the first entry equal to this contact.
			selected.remove(contact);
		}
	}
}
