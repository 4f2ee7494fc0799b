/*
 * Holds the listener for the ignore button of a dialog on the Talk screen; its handler body is
 * empty.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener{
	private Talk talk;
	
	IgnoreClickListener(Talk talk){ this.talk = talk; }
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
