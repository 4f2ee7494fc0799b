/*
 * Declines a group call from a dialog button by stopping the Base activity's player and then
 * leaving the group identified by the stored URL.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class DeclineCallClickListener implements DialogInterface.OnClickListener{
	private Base base;
	private final String groupUrl;
	
	DeclineCallClickListener(Base base, String groupUrl){ 
		this.base = base; 
		this.groupUrl = groupUrl;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		base.player.stop();
		base.service.leaveGroup(this.groupUrl);
	}
}
