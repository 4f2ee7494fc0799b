/*
 * Dialog click listener built around a DetachGroupClickListener, whose onClick takes no action for
 * any button id it receives.
 */
package orange.poc.client.android.ui;

import android.content.DialogInterface;

final class ClosePromptListener implements DialogInterface.OnClickListener{
	private DetachGroupClickListener listener;
	ClosePromptListener(DetachGroupClickListener listener) {
		this.listener = listener;
	}
	@Override
	public final void onClick(DialogInterface dialog, int id) {
	}
}
