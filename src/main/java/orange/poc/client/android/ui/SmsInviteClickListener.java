/*
 * Sends an SMS invitation to each selected contact.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.telephony.SmsManager;

import java.text.MessageFormat;
import java.util.List;

import orange.poc.client.android.R;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.domain.ContactModel;
import org.wellador.util.SipLog;

final class SmsInviteClickListener implements DialogInterface.OnClickListener{
	private InviteConfirmListener host;
	private final List contacts;
	
	SmsInviteClickListener(InviteConfirmListener host, List contacts){
		this.host = host;
		this.contacts = contacts;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		SmsManager sms = SmsManager.getDefault();
		// The message is built once from the localized template, with the local phone number as
		// the first argument and a fixed server address as the second, so every contact gets the
		// same text.
		String message = MessageFormat.format(this.host.mainActivity.getString(R.string.invite_friends_sms), new Object[] { PrefsStore.getLocalPhoneNumber(this.host.mainActivity), "http://203.0.113.10:8000" });
		for (Object contact : this.contacts) {
			ContactModel cm = (ContactModel) contact;
			SipLog.debug("PoC", "Debug >>> Invite User >> mobile >> " + cm.number + " >> text >> " + message);
			// A failed send is logged, and the loop goes on to the next contact, so one bad number
			// does not stop the others.
			try {
				sms.sendTextMessage(cm.number, null, message, null, null);
			} catch (Exception e) {
				SipLog.error("PoC", e.toString(), e);
			}
		}
	}
}
