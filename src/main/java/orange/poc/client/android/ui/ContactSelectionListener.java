/*
 * Keeps a list owned by the caller in step with selection events: checking adds the object, cast
 * to ContactModel, and unchecking removes it.
 */
package orange.poc.client.android.ui;

import java.util.List;

import orange.poc.client.android.domain.ContactModel;

final class ContactSelectionListener implements SelectionListener {
	private final List selectedContacts;
	private Main main;

	ContactSelectionListener(Main main, List selectedContacts) {
		this.main = main;
		this.selectedContacts = selectedContacts;
	}

	@Override
	public final void onSelectionChanged(Object obj, boolean checked) {
		ContactModel contact = (ContactModel) obj;
		if (checked) {
			selectedContacts.add(contact);
		} else {
			// List.remove(Object) drops only the first equal element, so a contact added twice
			// needs two unchecks to disappear.
			selectedContacts.remove(contact);
		}
	}
}
