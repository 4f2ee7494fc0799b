package orange.poc.client.android.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import orange.poc.client.android.R;
import orange.poc.client.android.service.PoCService;
import orange.poc.client.android.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

public class LoginJobsTest extends WithStandIns {
	private final List<Login> started = new ArrayList<Login>();

	@Test
	public void autoLoginRegistersAndOpensMain() throws Exception {
		Main main = login(ME, "secret1");
		assertNotNull(main);
		assertNotNull(stubs.registrations.get(ME));
	}

	@Test
	public void loginButtonRefusesEmptyFieldsThenLogsIn() throws Exception {
		stubs.addAccount(ME, "secret1", "nick", "nick@mail.test");
		Login login = start();
		View submit = login.findViewById(R.id.login_submit);
		submit.performClick();
		assertEquals(Color.rgb(255, 81, 81), ((TextView) login.findViewById(R.id.telNumber)).getCurrentHintTextColor());
		type(login.getWindow(), R.id.telNumber, ME);
		submit.performClick();
		assertEquals(Color.rgb(255, 81, 81), ((TextView) login.findViewById(R.id.password)).getCurrentHintTextColor());
		assertNull("refused without a login", login.progressDialog);
		assertEquals("", PrefsStore.getLoginPhoneNumber(app));

		type(login.getWindow(), R.id.password, "secret1");
		submit.performClick();
		next(login, Main.class);
		assertNotNull(stubs.registrations.get(ME));
		assertEquals(ME, PrefsStore.getLocalPhoneNumber(app));
	}

	@Test
	public void autoLoginBoxOffKeepsTheNextStartOnLogin() throws Exception {
		stubs.addAccount(ME, "secret1", "nick", "nick@mail.test");
		Login login = start();
		((CheckBox) login.findViewById(R.id.remember_me)).setChecked(false);
		logIn(login, ME, "secret1");
		next(login, Main.class);

		Login again = start();
		ShadowLooper.idleMainLooper();
		assertFalse(((CheckBox) again.findViewById(R.id.remember_me)).isChecked());
		assertEquals(ME, text(again, R.id.telNumber));
		assertNull("no login started", again.progressDialog);
		assertNull(shadowOf(again).peekNextStartedActivity());
		((CheckBox) again.findViewById(R.id.remember_me)).setChecked(true);
		assertTrue(PrefsStore.isAutoLoginChecked(app));
	}

	@Test
	public void wrongPasswordShowsTheReasonAndStaysOnLogin() throws Exception {
		stubs.addAccount(ME, "secret1", "nick", "nick@mail.test");
		Login login = start();
		logIn(login, ME, "wrong1");
		AlertDialog[] shown = new AlertDialog[1];
		waitFor("failure dialog", () -> (shown[0] = latest()) != null
				&& !(shown[0] instanceof ProgressDialog));
		String message = ((TextView) shown[0].findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("403"));
		assertFalse(login.progressDialog.isShowing());
		assertNull(stubs.registrations.get(ME));
		assertNull(shadowOf(login).peekNextStartedActivity());

		// a later failure shows its own reason: now the server does not answer
		press(shown[0], BUTTON_POSITIVE);
		app.getSharedPreferences("poc_client", 0).edit().putString("server_host", "127.0.0.2").commit();
		logIn(login, ME, "secret1");
		String reason = app.getString(R.string.reason_register_timeout);
		for (long end = System.currentTimeMillis() + 45000; !(latest().isShowing() && reason.equals(String.valueOf(shadowOf(latest()).getMessage())));) {
			assertTrue("timed out waiting for " + reason, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void loginWithBothSipPortsTakenRegistersNothing() throws Exception {
		stubs.addAccount(ME, "secret1", "nick", "nick@mail.test");
		// the stand-in holds 5060 on 127.0.0.1; 5062 is the engine's retry port
		try (DatagramSocket retryPort = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5062))) {
			Login login = start();
			logIn(login, ME, "secret1");
			waitFor("Login bound to PoCService", () -> login.pocService != null);
			assertNull(stubs.registrations.get(ME));
			assertNull(shadowOf(login).peekNextStartedActivity());
		}
	}

	@Test
	public void cancelledProgressShowsAnotherAndTheLoginGoesOn() throws Exception {
		stubs.addAccount(ME, "secret1", "nick", "nick@mail.test");
		Login login = start();
		logIn(login, ME, "secret1");
		ProgressDialog first = login.progressDialog;
		first.onBackPressed();
		ShadowLooper.idleMainLooper();
		// the login may already be through here: then the receiver has dismissed the second dialog too
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertNotSame(first, second);
		assertSame(second, login.progressDialog);
		assertTrue(ShadowDialog.getShownDialogs().contains(second));
		press(second, BUTTON_NEGATIVE);
		next(login, Main.class);
		assertNotNull(stubs.registrations.get(ME));
		assertFalse(second.isShowing());
	}

	@Test
	public void noNetworkPromptOpensNetworkSettings() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Login login = start();
		logIn(login, ME, "secret1");
		assertEquals(app.getString(R.string.no_network_is_available), message());
		press(latest(), BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
		assertNull(login.pocService);
	}

	@Test
	public void newerVersionIsOfferedInsteadOfAutoLoginAndDownloaded() throws Exception {
		stubs.account.versionCode = 2;
		PrefsStore.saveLoginPhoneNumber(app, ME);
		PrefsStore.saveLoginPassword(app, "secret1");
		Login login = start();
		assertNull("no auto-login while an update is offered", login.progressDialog);
		assertEquals(app.getString(R.string.version_confirm_dialog_message), message());
		press(latest(), BUTTON_POSITIVE);
		Intent[] view = new Intent[1];
		waitFor("installer opened", () -> (view[0] = shadowOf(login).peekNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("application/vnd.android.package-archive", view[0].getType());
		File apk = new File(view[0].getData().getPath());
		assertEquals(new File(login.getFilesDir(), "poc.apk"), apk);
		assertEquals(22, apk.length());
	}

	@Test
	public void registerCreatesTheAccountAndLogsIn() throws Exception {
		Login login = start();
		AlertDialog form = openRegister(login);
		fill(form, ME, "nick", "nick@mail.test", "secret1", "secret1");
		press(form, BUTTON_POSITIVE);
		assertEquals("nick", stubs.accounts.get(ME).nickname);
		assertEquals("nick@mail.test", stubs.accounts.get(ME).email);
		assertEquals("secret1", stubs.accounts.get(ME).password);
		assertEquals(app.getString(R.string.register_successs), message());
		press(latest(), BUTTON_POSITIVE);
		next(login, Main.class);
		assertNotNull(stubs.registrations.get(ME));
	}

	@Test
	public void registerFormRefusesEmptyMalformedAndTakenFields() throws Exception {
		Login login = start();
		AlertDialog form = openRegister(login);
		Window w = form.getWindow();
		press(form, BUTTON_POSITIVE);
		assertEquals(format(R.string.validate_phone_not_valid, 11), error(w, R.id.register_mobile));
		assertEquals(required(R.string.username), error(w, R.id.register_nickname));
		assertEquals(required(R.string.register_email), error(w, R.id.register_email));
		assertEquals(required(R.string.password), error(w, R.id.register_password));
		assertEquals(required(R.string.register_confirm_password), error(w, R.id.register_confirm_password));
		assertEquals(required(R.string.register_terms_of_service), error(w, R.id.register_readme));

		fill(form, "1380000", "n123456789012345678901", "nick@", "secret 1", "secret2");
		press(form, BUTTON_POSITIVE);
		assertEquals(format(R.string.validate_phone_not_valid, 11), error(w, R.id.register_mobile));
		assertEquals(format(R.string.validate_nickname_maxlength_not_valid, 20), error(w, R.id.register_nickname));
		assertEquals(format(R.string.validate_not_valid, app.getString(R.string.register_email)), error(w, R.id.register_email));
		assertEquals(format(R.string.validate_password_not_valid, 20), error(w, R.id.register_password));
		assertEquals(format(R.string.validate_not_matched, app.getString(R.string.register_confirm_password)),
				error(w, R.id.register_confirm_password));
		assertTrue(stubs.accounts.isEmpty());

		stubs.addAccount(ME, "secret0", "owner", "owner@mail.test");
		fill(form, ME, "nick", "nick@mail.test", "secret1", "secret1");
		press(form, BUTTON_POSITIVE);
		assertEquals(format(R.string.validate_exists, app.getString(R.string.contact_number)), error(w, R.id.register_mobile));
		assertEquals("owner", stubs.accounts.get(ME).nickname);
		assertEquals("secret0", stubs.accounts.get(ME).password);
	}

	@Test
	public void termsOfServiceShowTheBundledPage() throws Exception {
		Login login = start();
		AlertDialog form = openRegister(login);
		form.findViewById(R.id.register_terms_of_service_link).performClick();
		AlertDialog terms = latest();
		assertNotSame(form, terms);
		WebView page = (WebView) terms.findViewById(R.id.dialog_web_view);
		assertEquals("file:///android_asset/terms_of_service.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(app.getAssets().open("terms_of_service.html").read() >= 0);
		press(terms, BUTTON_NEGATIVE);
		assertFalse(terms.isShowing());
		assertTrue(form.isShowing());
	}

	@Test
	public void forgottenPasswordIsResetOnTheServer() throws Exception {
		stubs.addAccount(ME, "secret1", "nick", "nick@mail.test");
		Login login = start();
		login.findViewById(R.id.login_forgot_password_link).performClick();
		AlertDialog form = latest();
		press(form, BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.error_telphone_number_required), error(form.getWindow(), R.id.register_mobile));

		type(form.getWindow(), R.id.register_mobile, "13899999999");
		press(form, BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.forgot_password_request_failure), message());

		type(form.getWindow(), R.id.register_mobile, ME);
		press(form, BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.forgot_password_request_success), message());
		assertNotEquals("secret1", stubs.accounts.get(ME).password);
	}

	@Test
	public void backQuitsTheAppAndShutsTheEngineDown() throws Exception {
		stubs.addAccount(ME, "secret1", "nick", "nick@mail.test");
		Login login = start();
		logIn(login, ME, "secret1");
		waitFor("Login bound to PoCService", () -> login.pocService != null);
		// the login result is not delivered: the main looper does not run while the engine registers
		for (long end = System.currentTimeMillis() + 20000; !stubs.registrations.containsKey(ME);) {
			assertTrue("timed out waiting for the registration", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		InetSocketAddress sip = stubs.registrations.get(ME);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(login.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(PoCService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		new DatagramSocket(sip).close(); // the engine's SIP socket is closed
	}

	@Test
	public void destroyedServiceShutsTheEngineDown() throws Exception {
		login(ME, "secret1");
		InetSocketAddress sip = stubs.registrations.get(ME);
		Timer timers = (Timer) field(field(field(service, "pocClient"), "groupSubscriber"), "refreshTimer");
		service.onDestroy();
		timers.cancel(); // as shutDown does
		new DatagramSocket(sip).close(); // the engine's SIP socket is closed
	}

	@After
	public void shutDownTheEnginesLoginStarted() throws Exception {
		for (Login login : started) {
			if (login.pocService != null) {
				shutDown(login.pocService);
			}
		}
	}

	private Login start() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		started.add(login);
		return login;
	}

	private static void logIn(Login login, String number, String password) {
		type(login.getWindow(), R.id.telNumber, number);
		type(login.getWindow(), R.id.password, password);
		login.findViewById(R.id.login_submit).performClick();
	}

	private static AlertDialog openRegister(Login login) {
		login.findViewById(R.id.login_register_link).performClick();
		return latest();
	}

	private static void fill(AlertDialog form, String mobile, String nickname, String email, String password, String confirm) {
		Window root = form.getWindow();
		type(root, R.id.register_mobile, mobile);
		type(root, R.id.register_nickname, nickname);
		type(root, R.id.register_email, email);
		type(root, R.id.register_password, password);
		type(root, R.id.register_confirm_password, confirm);
		((CheckBox) root.findViewById(R.id.register_readme)).setChecked(true);
	}
}
