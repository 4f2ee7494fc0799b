/*
 * Handles the main menu's two entries. Item 0 opens the create-contact dialog. Item 1 reads every
 * phone entry from the device contacts provider, sorted by display name, drops those already
 * stored in the account's contact list, and shows the rest in a multi-choice dialog whose OK
 * button adds the checked ones.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.util.AccountManager;
import orange.poc.client.android.domain.ContactModel;

final class MainMenuClickListener implements DialogInterface.OnClickListener{
	private Main main;
	
	MainMenuClickListener(Main main){ this.main = main; }
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		switch (whichButton) {
		    case 0 :
			    main.createContactDialog(main, R.string.menu_create_contact, null).show();
			    break;
		    case 1 :
				Cursor cursor = this.main.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
				List contacts = new ArrayList();
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String mobile = cursor.getString(1);
					// Entries without a number are skipped; a missing name falls back to the
					// number.
					if (mobile != null) {
						if (name == null) {
							name = mobile;
						}
						contacts.add(new ContactModel(name, mobile));
					}
				}
				cursor.close();
				AccountManager am = new AccountManager(this.main.getApplication());
				List groupContacts = am.open().getContacts();
				// offer only phone contacts that are not already in the contact list
				List mobileContacts = new ArrayList(contacts);
				for (int i = 0; i < groupContacts.size(); i++) {
					// List.remove uses ContactModel equality and removes one match per stored
					// contact.
					mobileContacts.remove((ContactModel) groupContacts.get(i));
				}
				// The same list is given to both the selection listener and the OK listener.
				final List selected = new ArrayList();
				AlertDialogBuilder builder = new AlertDialogBuilder(main);
				builder.setTitle(R.string.menu_select_title).setMultiChoiceItems(mobileContacts, new ContactSelectionListener(this.main, selected)).setPositiveButton(R.string.alert_dialog_ok, new AddContactsListener(this.main, selected, groupContacts)).setButton(R.string.alert_dialog_cancel, new DismissAlertListener(this.main)).create().show();
				// show() does not block, so this reload runs before the user makes a choice.
				main.loadContacts();
				break;
		}
	}
}
