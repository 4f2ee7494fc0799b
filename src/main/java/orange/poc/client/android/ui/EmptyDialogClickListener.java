package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	private ContactMenuListener dialog;
	
	EmptyDialogClickListener(ContactMenuListener dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		//Do nothing
	}
}
