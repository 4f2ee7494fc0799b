package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class AcceptCallClickListener implements DialogInterface.OnClickListener {
	private Base base;
	private final String name;
	private final String code;

	AcceptCallClickListener(Base base, String name, String code) {
		this.base = base;
		this.name = name;
		this.code = code;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.base.acceptCall(this.base, this.name, this.code);
	}
}
