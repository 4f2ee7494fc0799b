/*
 * Subscribes to member updates for the current call URL, then marks the Talk screen's member list
 * as shown and displays it.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class ShowMembersClickListener implements View.OnClickListener {
        private Talk talk;

	ShowMembersClickListener(Talk talk) {
                this.talk = talk;
	}

	public void onClick(final View v) {
		talk.service.subscribeGroupMembers(talk.service.getCurrentUrl());
		talk.memberListShown = true;
		talk.showMemberList(true);
	}
}
