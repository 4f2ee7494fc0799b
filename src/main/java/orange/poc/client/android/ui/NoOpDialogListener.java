/*
 * Dialog click listener holding a StartCallClickListener reference; its onClick returns at once
 * for any button.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
	private StartCallClickListener owner;
	
	NoOpDialogListener(StartCallClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
	}
}
