package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class GroupCallReceiver extends BroadcastReceiver {
	private Base base;

	GroupCallReceiver(Base base) {
		this.base = base;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		this.base.onGroupCallReceived(context, intent);
	}
}
