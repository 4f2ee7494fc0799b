/*
 * Click handler that sets the main activity's tab field to 3, refreshes the tab buttons, then
 * reloads the service groups.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class ActiveCallsTabClickListener implements View.OnClickListener {
	private Main mainActivity;
	
	ActiveCallsTabClickListener(Main main) {
		this.mainActivity = main;
	}
	
	@Override
    public final void onClick(View v) {
    	mainActivity.tab = 3;
    	Main.updateTabButtons(mainActivity);
    	mainActivity.loadServiceGroups();
    }
}
