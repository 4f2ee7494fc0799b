/*
 * On a member-query broadcast, refreshes Talk's member list by calling showMemberList(false), but
 * only while that list is shown and the content view exists.
 */
package orange.poc.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MemberQueryReceiver extends BroadcastReceiver {
	private Talk talk;
	
	MemberQueryReceiver(Talk talk){
		this.talk = talk;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (this.talk.memberListShown && this.talk.contentView != null) {
			this.talk.showMemberList(false);
		}
	}
}
