/*
 * Key handler for a dialog. It consumes the search key by returning true, so the dialog does not
 * act on it. It returns false for every other key, so normal handling continues.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener implements
		DialogInterface.OnKeyListener {
	private LogoutClickListener owner;

	SearchKeyListener(LogoutClickListener logoutClickListener) {
		this.owner = logoutClickListener;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return false;
		}
	}
}
