/*
 * Logs the user out when the logout broadcast arrives, then returns to the login screen.
 */
package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import orange.poc.client.android.service.PoCService;
import org.wellador.util.SipLog;

final class LogOutReceiver extends BroadcastReceiver {
	private Main main;
	
	LogOutReceiver(Main main){ this.main = main; }
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		SipLog.debug("POC", "******Main LogOut");
		// The service is shut down before it is stopped, and the login screen is started before
		// Main finishes. CLEAR_TOP and the "quitFromMain" extra tell Login it was reached from
		// Main.
		main.service.shutdown();
		main.stopService(new Intent(main, PoCService.class));
		Intent login = new Intent(main, Login.class);
		login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		login.putExtra("quitFromMain", true);
		main.startActivity(login);
		main.finish();
	}
}
