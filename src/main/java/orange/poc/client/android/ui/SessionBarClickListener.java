package orange.poc.client.android.ui;

import android.view.View;

final class SessionBarClickListener implements View.OnClickListener {
	private Talk talk;
	private final String groupName;
	private final String groupUrl;

	SessionBarClickListener(Talk talk, String groupName, String groupUrl) {
		this.talk = talk;
		this.groupName = groupName;
		this.groupUrl = groupUrl;
	}

	public final void onClick(final View v) {
		this.talk.switchSessionBar(this.groupName, this.groupUrl);
	}
}
