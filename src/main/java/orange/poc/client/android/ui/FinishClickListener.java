/*
 * View click handler that closes the given Talk activity by calling its finish method.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
        private Talk talk;

	FinishClickListener(Talk talk) {
                this.talk = talk;
	}

	public final void onClick(final View v) {
	    talk.finish();
	}
}
