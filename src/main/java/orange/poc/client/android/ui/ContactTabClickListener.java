/*
 * Switches Main to the contacts tab (1), refreshes the tab button states, then reloads the contact
 * list.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class ContactTabClickListener implements View.OnClickListener{
	private Main main;
	
	ContactTabClickListener(Main main){ this.main = main; }
	
	@Override
	public final void onClick(View v) {
		main.tab = 1;
		Main.updateTabButtons(main);
		main.loadContacts();
	}
}
