/*
 * Holds the listener for the cancel button of the contact invite dialog; its click handler has an
 * empty body, so it runs no code of its own.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class CancelInviteClickListener implements DialogInterface.OnClickListener{
	private InviteClickListener invite;
	
	CancelInviteClickListener(InviteClickListener invite){ 
		this.invite = invite; 
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
