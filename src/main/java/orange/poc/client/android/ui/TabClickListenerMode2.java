package orange.poc.client.android.ui;

import android.view.View;

final class TabClickListenerMode2 implements View.OnClickListener{
	private Main main;
	
	TabClickListenerMode2(Main main){ this.main = main; }
	@Override
	public final void onClick(View v) {
		main.tab = 2;
		Main.updateTabButtons(main);
		main.loadContacts();
	}
}
