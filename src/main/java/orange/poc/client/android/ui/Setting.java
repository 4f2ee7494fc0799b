/*
 * Fills the settings screen from PrefsStore: the login phone number, three checkboxes (auto login,
 * auto accept, volume key) with a summary line each, and version and build text. Each checkbox
 * gets its stored value before a toggle listener is attached, and that listener receives the
 * summary TextView so it can update the text. Like Main, it binds to PoCService when no service is
 * held yet.
 */
package orange.poc.client.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import orange.poc.client.android.R;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.service.PoCService;

public class Setting
  extends Base
{
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Binds through the application context with this activity as the ServiceConnection.
    if (this.service == null)
    {
      Intent localIntent = new Intent().setClass(this, PoCService.class);
      getApplicationContext().bindService(localIntent, this, Context.BIND_AUTO_CREATE);
    }
    setContentView(R.layout.setting);
    TextView localTextView = (TextView)findViewById(R.id.setting_login_phone_title);
    localTextView.setText(PrefsStore.getLocalPhoneNumber(getApplication()));
    findViewById(R.id.setting_login_password_layout).setOnClickListener(
      new ModifyPasswordClickListener(this));
    CheckBox autoLoginCheckbox = (CheckBox)findViewById(R.id.setting_auto_login_checkbox);
    boolean autoLoginChecked = PrefsStore.isAutoLoginChecked(getApplication());
    
    // setChecked runs before the listener is attached, so showing the stored value does not fire
    // the toggle listener or write the preference back.
    autoLoginCheckbox.setChecked(autoLoginChecked);
    final TextView autoLoginSummary = (TextView)findViewById(R.id.setting_auto_login_summary);
    if (autoLoginChecked) {
      autoLoginSummary.setText(R.string.setting_checked);
    } else {
      
      autoLoginSummary.setText(R.string.setting_unchecked);
    }

    autoLoginCheckbox.setOnCheckedChangeListener(new AutoLoginToggleListener(this,autoLoginSummary));
    CheckBox autoAcceptCheckbox = (CheckBox)findViewById(R.id.setting_auto_accept_checkbox);
    boolean curCheckedStatus = PrefsStore.isAutoAcceptChecked(getApplication());
    
    autoAcceptCheckbox.setChecked(curCheckedStatus);
    final TextView autoAcceptSummary = (TextView)findViewById(R.id.setting_auto_accept_summary);
    if (curCheckedStatus) {
      autoAcceptSummary.setText(R.string.setting_checked);
    } else {
      autoAcceptSummary.setText(R.string.setting_unchecked);
    }
    
    autoAcceptCheckbox.setOnCheckedChangeListener(new AutoAcceptToggleListener(this,autoAcceptSummary));
    CheckBox volumeKeyCheckBox = (CheckBox)findViewById(R.id.setting_volume_key_checkbox);
    boolean volumeKeyCheckStatus = PrefsStore.isVolumeKeyChecked(getApplication());
    
    volumeKeyCheckBox.setChecked(volumeKeyCheckStatus);
    final TextView volumeKeySummary = (TextView)findViewById(R.id.setting_volume_key_summary);
    if (volumeKeyCheckStatus) {
      volumeKeySummary.setText(R.string.setting_checked);
    } else {
      volumeKeySummary.setText(R.string.setting_unchecked);
    }
    
    volumeKeyCheckBox.setOnCheckedChangeListener(new VolumeKeyToggleListener(this, volumeKeySummary));
    ((TextView)findViewById(R.id.setting_version_title)).setText(new StringBuilder(
      String.valueOf(getString(R.string.setting_version))).append(
      getString(R.string.app_version)).toString());
    TextView versionSummary = (TextView)findViewById(R.id.setting_version_summary);
    // Stays "Unknown" when the package lookup throws, since the exception is swallowed and the
    // build text is still shown.
    String str = "Unknown";
    try
    {
      str = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (Exception localException) {}
    versionSummary.setText(new StringBuilder(
      String.valueOf(getString(R.string.setting_build_number))).append(
      str).toString());
  }
}
