/*
 * Shows a checked or unchecked status text when the auto-login toggle changes, and saves the new
 * choice through PrefsStore with the Setting's application as context.
 */
package orange.poc.client.android.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import orange.poc.client.android.R;
import orange.poc.client.android.util.PrefsStore;

final class AutoLoginToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	private final TextView statusView;
	private Setting setting;

	AutoLoginToggleListener(Setting setting, TextView statusText) {
		this.setting = setting;
		this.statusView = statusText;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
						 final boolean isChecked) {
		if (isChecked) {
			statusView.setText(R.string.setting_checked);
		} else {
			statusView.setText(R.string.setting_unchecked);
		}
		// Saved after the label is set, so the stored flag matches the state just shown.
		PrefsStore.setAutoLoginChecked(this.setting.getApplication(),
				isChecked);
	}
}
