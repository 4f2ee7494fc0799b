package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class EmptyDialogClickListener2 implements DialogInterface.OnClickListener{
	private GroupOptionsListener host;
	
	EmptyDialogClickListener2(GroupOptionsListener host){
		this.host = host;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
