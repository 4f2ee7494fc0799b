/*
 * Sends call invitations to the contacts selected in the invite dialog. It collects their phone
 * numbers and passes them, together with the service's current call URL, to inviteToCall.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import java.util.List;
import java.util.Vector;

import orange.poc.client.android.domain.ContactModel;

final class InviteSendClickListener implements DialogInterface.OnClickListener{
	private InviteClickListener invite;
	private final List selected;
	
	InviteSendClickListener(InviteClickListener invite, List selected){ 
		this.invite = invite; 
		this.selected = selected;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		Vector numbers = new Vector();
		Object[] selectedContacts = selected.toArray();
		for (Object selectedContact : selectedContacts) {
			ContactModel cm = (ContactModel) selectedContact;
			numbers.add(cm.number);
		}
		// With nothing selected, no invite request is made.
		if (numbers.size() > 0) {
			this.invite.talk.service.inviteToCall(this.invite.talk.service.getCurrentUrl(), numbers);
		}
	}
}
