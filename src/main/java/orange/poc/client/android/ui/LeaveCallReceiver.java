package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LeaveCallReceiver extends BroadcastReceiver {
	private Base base;

	LeaveCallReceiver(Base base) {
		this.base = base;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		this.base.onLeaveCall(intent.getStringExtra("groupUrl"));
	}
}
