package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener {
	private TermsOfServiceClickListener host;

	CloseDialogListener(TermsOfServiceClickListener host) {
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
