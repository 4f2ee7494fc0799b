/*
 * On a list-update broadcast, clears Main's first-login flag and reloads whichever list the
 * current tab shows: contacts for tab 1, groups for tab 2. Other tabs reload nothing.
 */
package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ListUpdateReceiver extends BroadcastReceiver {
	private Main main;
	
	ListUpdateReceiver(Main main){ this.main = main; }
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		main.firstLogin = false;
		switch (main.tab) {
			case 1 :
				main.loadContacts();
				break;
			case 2 :
				main.loadGroups();
				break;
		}
	}
}
