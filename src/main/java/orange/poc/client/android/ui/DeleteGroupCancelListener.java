/*
 * Cancel button of the delete-group dialog; onClick has an empty body, so the click takes no
 * action of its own.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class DeleteGroupCancelListener implements DialogInterface.OnClickListener{
	private GroupOptionsListener host;
	
	DeleteGroupCancelListener(GroupOptionsListener host){
		this.host = host;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
