/*
 * Handles the broadcast carrying a login result for the Login screen. On success it compares the
 * logged-in phone number with the locally saved one to decide whether this is a first login, saves
 * the number, notifies AccountManager, opens Main and starts a contact sync in the background. On
 * failure it shuts down the service and shows dialog 1 with the returned message.
 */
package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import orange.poc.client.android.util.AccountManager;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.service.ContactSyncThread;

final class LoginResultReceiver extends BroadcastReceiver {
	private Login login;

	LoginResultReceiver(Login login) {
		super();

		this.login = login;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Dismissed first, on both the success and the failure path.
		if (this.login.progressDialog != null) {
			this.login.progressDialog.dismiss();
		}
		Bundle extras = intent.getExtras();
		boolean success = extras.getBoolean("success");
		this.login.dialogMessage = extras.getString("message");
		if (success) {
			String telNumber = PrefsStore.getLoginPhoneNumber(this.login
					.getApplicationContext());
			String localTelNumber = PrefsStore
					.getLocalPhoneNumber(this.login.getApplicationContext());
			// True when no local number is saved or it differs; for example, saved 123 and
			// logged-in 456 gives true, so the flow is treated as a first login.
			boolean diffTelNumber = (localTelNumber == null
					|| localTelNumber.equals("") || !localTelNumber
					.equals(telNumber));
			if (diffTelNumber) {
				SharedPreferences.Editor localTelephoneNumberEditor = this.login.getApplicationContext()
						.getSharedPreferences("poc_client", Context.MODE_PRIVATE)
						.edit();
				localTelephoneNumberEditor.putString("local_telephone_number",
						telNumber);
				localTelephoneNumberEditor.commit();
			}
			AccountManager accManager = new AccountManager(this.login
					.getApplicationContext()).open();

			if (diffTelNumber) {
				accManager.onFirstLogin();
			} else {
				accManager.onReturningLogin();
			}

			Intent mainIntent = new Intent(this.login, Main.class);
			mainIntent.putExtra("isFirstLogin", diffTelNumber);
			// Unregistered before Login finishes, so the closed activity no longer receives
			// results.
			this.login.unregisterReceiver(this.login.loginReceiver);
			this.login.startActivity(mainIntent);
			this.login.finish();

			/*
			 * 先显示Main,后台启动
			 */
			new ContactSyncThread(this.login.getApplicationContext(), this.login.pocService).start();
		} else {
			if (this.login.pocService != null) {
				this.login.pocService.shutdown();
			}
			// Removing the dialog before showing it forces a rebuild, so the dialog picks up the
			// new dialogMessage rather than a cached instance.
			this.login.removeDialog(1);
			this.login.showDialog(1);
		}
	}
}
