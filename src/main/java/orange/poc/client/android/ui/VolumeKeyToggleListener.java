/*
 * Keeps a toggle and its status label in step and saves the choice. Each checked change sets the
 * label to the checked or unchecked string, then writes the state under "volume_key_checked" in
 * the private "poc_client" preferences of the Setting screen's application.
 */
package orange.poc.client.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.TextView;

import orange.poc.client.android.R;

final class VolumeKeyToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	private final TextView statusView;
	private Setting setting;

	VolumeKeyToggleListener(Setting setting, TextView statusText) {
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
		SharedPreferences.Editor volumekeyCheckedEditor = this.setting
				.getApplication()
				.getSharedPreferences("poc_client", Context.MODE_PRIVATE)
				.edit();
		volumekeyCheckedEditor.putBoolean("volume_key_checked", isChecked);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		volumekeyCheckedEditor.commit();
	}
}
