package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class EmptyDialogListener2 implements DialogInterface.OnClickListener {
        private Login login;

	EmptyDialogListener2(Login login) {
                this.login = login;
	}

	public final void onClick(final DialogInterface dialog, final int i) {
	}
}
