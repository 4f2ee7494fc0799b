package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.telephony.SmsManager;

import java.text.MessageFormat;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;
import org.wellador.util.SipLog;

final class SendSmsClickListener implements DialogInterface.OnClickListener {
	private Talk talk;
	private final String groupName;

	SendSmsClickListener(Talk talk, String groupName) {
		this.talk = talk;
		this.groupName = groupName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.talk.memberListShown = false;
		SmsManager sms = SmsManager.getDefault();
		String message = MessageFormat.format(this.talk.getString(R.string.invite_group_sms), new Object[] { this.groupName });
		for (Object member : this.talk.memberAdapter.getSelectedItems()) {
			ContactModel cm = (ContactModel) member;
			SipLog.debug("PoC", "Debug >>> Invite member >> mobile >> " + cm.getUserPart() + " >> text >> " + message);
			try {
				sms.sendTextMessage(cm.getUserPart(), null, message, null, null);
			} catch (Exception e) {
				SipLog.error("PoC", e.toString(), e);
			}
		}
	}
}
