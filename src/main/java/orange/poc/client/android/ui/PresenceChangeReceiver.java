/*
 * On a presence-change broadcast, reloads Main's contacts only while the contacts tab (1) is
 * selected; other tabs ignore the broadcast.
 */
package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PresenceChangeReceiver extends BroadcastReceiver {
	private Main main;
	
	PresenceChangeReceiver(Main main){ this.main = main; }
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (main.tab == 1) {
			main.loadContacts();
		}
	}
}
