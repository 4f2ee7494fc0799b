package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CancelCallReceiver extends BroadcastReceiver {
	private Talk talk;

	CancelCallReceiver(Talk talk) {
		this.talk = talk;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (this.talk.progressDialog != null) {
			this.talk.progressDialog.dismiss();
		}
		this.talk.finish();
	}
}
