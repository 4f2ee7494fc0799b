/*
 * Cancel button handler whose only action is marking the dialog as still showing through
 * DialogUtils.setDialogShowing.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.util.DialogUtils;

final class ContactCancelListener implements DialogInterface.OnClickListener {
	private Main mainActivity;
	
	ContactCancelListener(Main main) {
		this.mainActivity = main;
	}
	
	@Override
    public final void onClick(DialogInterface dialog, int which) {
    	DialogUtils.setDialogShowing(dialog, true);
    }
}
