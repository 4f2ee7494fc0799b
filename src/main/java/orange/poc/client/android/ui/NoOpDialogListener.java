package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
	private DialogOwner owner;
	
	NoOpDialogListener(DialogOwner owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
	}
}
