/*
 * Switches Main to the groups tab (2), refreshes the tab button states, then reloads the group
 * list.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class GroupTabClickListener implements View.OnClickListener{
	private Main main;
	
	GroupTabClickListener(Main main){ this.main = main; }
	@Override
	public final void onClick(View v) {
		main.tab = 2;
		Main.updateTabButtons(main);
		main.loadGroups();
	}
}
