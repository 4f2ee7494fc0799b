/*
 * Service binding callback for the login screen: once bound, it pulls the service from the binder
 * into the Login activity's field and starts the client with the stored user id and token.
 */
package orange.poc.client.android.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.net.SocketException;

import orange.poc.client.android.service.PoCBinder;

final class LoginServiceConnection implements ServiceConnection {
        private Login login;
	private final String userId;
	private final String token;

	LoginServiceConnection(Login login, final String userId, final String token) {
                this.login = login;
		this.userId = userId;
		this.token = token;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		this.login.pocService = ((PoCBinder) service).getService();
		try {
			this.login.pocService.startClient(this.userId, this.token);
		} catch (SocketException ex) {
			// A socket failure is only logged, and the service reference assigned above stays set.
			Log.e("PoC", ex.getMessage(), ex);
		}
	}

	public void onServiceDisconnected(ComponentName name) {
	}
}
