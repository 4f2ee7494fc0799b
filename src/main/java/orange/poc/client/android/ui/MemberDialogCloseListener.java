/*
 * Close button handler for the member dialog; its click method takes no action of its own.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class MemberDialogCloseListener implements DialogInterface.OnClickListener{
	private Main mainActivity;

	MemberDialogCloseListener(Main main) {
		this.mainActivity = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
