/*
 * Handles the register dialog's cancel button by passing true to DialogUtils.setDialogShowing for
 * the clicked dialog.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

import orange.poc.client.android.util.DialogUtils;

final class RegisterCancelListener implements DialogInterface.OnClickListener{
 	private RegisterClickListener registerHost;
 	
 	RegisterCancelListener(RegisterClickListener registerHost){
 		this.registerHost = registerHost;
 	}
 	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		DialogUtils.setDialogShowing(dialog, true);
	}
}
