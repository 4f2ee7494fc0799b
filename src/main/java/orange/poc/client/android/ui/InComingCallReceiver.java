package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class InComingCallReceiver extends BroadcastReceiver {
	private Base base;

	InComingCallReceiver(Base base) {
		this.base = base;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Base.handleNextCall(this.base);
	}
}
