/*
 * Intercepts keys in the talk dialog. The search key is consumed; the back key cancels the call on
 * key-down and is consumed on both key-down and key-up. Other keys return false.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class TalkKeyListener implements DialogInterface.OnKeyListener{
	private Talk talk;
	
	TalkKeyListener(Talk talk){
		this.talk = talk;
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				this.talk.service.cancelCall();
			handled = true;
		}
		return handled;
	}
}
