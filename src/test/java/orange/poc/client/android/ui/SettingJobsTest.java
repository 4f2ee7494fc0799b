package orange.poc.client.android.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Window;
import android.widget.CheckBox;

import orange.poc.client.android.R;
import orange.poc.client.android.util.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SettingJobsTest extends WithStandIns {
	private static final String NUMBER = "13800000002";

	@Test
	public void changedPasswordIsStoredOnTheServer() throws Exception {
		login(NUMBER, "secret1");
		AlertDialog form = openPasswordForm(open());
		fill(form, "secret1", "secret2", "secret2");
		press(form, BUTTON_POSITIVE);
		assertEquals("secret2", stubs.accounts.get(NUMBER).password);
		assertEquals(app.getString(R.string.setting_login_password_modify_success), message());
	}

	@Test
	public void passwordFormRefusesEmptyMalformedAndWrongOldPassword() throws Exception {
		login(NUMBER, "secret1");
		AlertDialog form = openPasswordForm(open());
		Window w = form.getWindow();
		press(form, BUTTON_POSITIVE);
		assertEquals(required(R.string.setting_old_login_password), error(w, R.id.setting_old_login_password_edit));
		assertEquals(required(R.string.setting_new_login_password), error(w, R.id.setting_new_login_password_edit));
		assertEquals(required(R.string.setting_confirm_new_login_password), error(w, R.id.setting_confirm_new_login_password_edit));

		fill(form, "secret 1", "new-pass", "new-pas");
		press(form, BUTTON_POSITIVE);
		String invalid = format(R.string.validate_password_not_valid, 20);
		assertEquals(invalid, error(w, R.id.setting_old_login_password_edit));
		assertEquals(invalid, error(w, R.id.setting_new_login_password_edit));
		assertEquals(format(R.string.validate_not_matched, app.getString(R.string.setting_confirm_new_login_password)),
				error(w, R.id.setting_confirm_new_login_password_edit));
		assertSame("nothing sent", form, latest());

		fill(form, "wrong1", "secret2", "secret2");
		press(form, BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.setting_login_password_modify_failure), message());
		assertEquals("secret1", stubs.accounts.get(NUMBER).password);
	}

	@Test
	public void autoLoginSwitchOffKeepsTheNextStartOnLogin() throws Exception {
		login(NUMBER, "secret1");
		Setting setting = open();
		CheckBox box = (CheckBox) setting.findViewById(R.id.setting_auto_login_checkbox);
		assertTrue(box.isChecked());
		box.setChecked(false);
		assertEquals(app.getString(R.string.setting_unchecked), text(setting, R.id.setting_auto_login_summary));

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(((CheckBox) login.findViewById(R.id.remember_me)).isChecked());
		assertNull("no login started", login.progressDialog);
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void autoAcceptAndVolumeKeySwitchesSetWhatCallsAndTalkRead() throws Exception {
		Setting setting = open();
		CheckBox autoAccept = (CheckBox) setting.findViewById(R.id.setting_auto_accept_checkbox);
		CheckBox volumeKeys = (CheckBox) setting.findViewById(R.id.setting_volume_key_checkbox);
		assertFalse(autoAccept.isChecked() || volumeKeys.isChecked());
		autoAccept.setChecked(true);
		volumeKeys.setChecked(true);
		assertTrue(PrefsStore.isAutoAcceptChecked(app));
		assertTrue(PrefsStore.isVolumeKeyChecked(app));
		assertEquals(app.getString(R.string.setting_checked), text(setting, R.id.setting_auto_accept_summary));
		assertEquals(app.getString(R.string.setting_checked), text(setting, R.id.setting_volume_key_summary));

		Setting again = open();
		assertTrue(((CheckBox) again.findViewById(R.id.setting_auto_accept_checkbox)).isChecked());
		((CheckBox) again.findViewById(R.id.setting_volume_key_checkbox)).setChecked(false);
		assertFalse(PrefsStore.isVolumeKeyChecked(app));
		assertEquals(app.getString(R.string.setting_unchecked), text(again, R.id.setting_volume_key_summary));
	}

	@Test
	public void showsTheLoggedInNumberAndTheVersion() throws Exception {
		login(NUMBER, "secret1");
		Setting setting = open();
		assertEquals(NUMBER, text(setting, R.id.setting_login_phone_title));
		assertEquals(app.getString(R.string.setting_version) + app.getString(R.string.app_version), text(setting, R.id.setting_version_title));
		assertEquals(app.getString(R.string.setting_build_number) + "1.0", text(setting, R.id.setting_version_summary));
	}

	private static Setting open() {
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	private static AlertDialog openPasswordForm(Setting setting) {
		setting.findViewById(R.id.setting_login_password_layout).performClick();
		return latest();
	}

	private static void fill(AlertDialog form, String old, String password, String confirm) {
		type(form.getWindow(), R.id.setting_old_login_password_edit, old);
		type(form.getWindow(), R.id.setting_new_login_password_edit, password);
		type(form.getWindow(), R.id.setting_confirm_new_login_password_edit, confirm);
	}
}
