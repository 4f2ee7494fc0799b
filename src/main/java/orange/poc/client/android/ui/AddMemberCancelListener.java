/*
 * Handles the add-member dialog's cancel button by passing true to DialogUtils.setDialogShowing
 * for the clicked dialog.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.util.DialogUtils;

final class AddMemberCancelListener implements DialogInterface.OnClickListener{
	private AddMemberDialogListener presenter;
	
	AddMemberCancelListener(AddMemberDialogListener presenter){
		this.presenter = presenter;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		DialogUtils.setDialogShowing(dialog, true);
	}
}
