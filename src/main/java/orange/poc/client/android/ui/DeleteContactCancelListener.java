/*
 * Handles a dialog's cancel choice by taking no action; the ContactMenuListener it receives is
 * only stored.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class DeleteContactCancelListener implements DialogInterface.OnClickListener {
	private ContactMenuListener dialog;
	
	DeleteContactCancelListener(ContactMenuListener dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		//Do nothing
	}
}
