package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class NetworkOkListener implements DialogInterface.OnClickListener {
	private Login login;

	NetworkOkListener(Login login) {
		this.login = login;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.login.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
