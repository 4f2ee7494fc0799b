/*
 * Sets the active-calls tab button's background drawable level when its focus changes: 1 while tab
 * 3 is selected, 2 when focused, otherwise 0.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class ActiveCallsTabFocusListener implements View.OnFocusChangeListener{
	private Main main;
	
	ActiveCallsTabFocusListener(Main main){ this.main = main; }
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (main.tab == 3) {
			v.getBackground().setLevel(1);
		} else if (hasFocus) {
			v.getBackground().setLevel(2);
		} else {
			v.getBackground().setLevel(0);
		}
	}

}
