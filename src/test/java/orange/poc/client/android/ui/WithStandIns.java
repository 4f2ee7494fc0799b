package orange.poc.client.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import orange.poc.client.android.R;
import orange.poc.client.android.service.PoCService;
import orange.poc.client.android.testing.PocTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pocstub.Stubs;

/** Starts the stand-in servers for each test, points the app at them, and runs the main looper while it works. */
@RunWith(PocTestRunner.class)
public abstract class WithStandIns {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected Stubs stubs;
	protected PoCService service;

	@Before
	public final void startStandIns() throws Exception {
		stubs = Stubs.start();
		app.getSharedPreferences("poc_client", 0).edit().putString("server_host", Stubs.HOST).commit();
		for (int raw : new int[] { R.raw.beep, R.raw.incoming }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	@After
	public final void stopStandIns() {
		if (service != null) {
			service.shutdown();
		}
		stubs.stop();
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** The activity the given one started last, created and resumed as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(type.getName()));
		shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** Logs a registered user in from the Login screen, as auto-login does, and opens Main. */
	protected Main login(String number, String password) throws InterruptedException {
		stubs.addAccount(number, password, "nick" + number, number + "@mail.test");
		app.getSharedPreferences("poc_client", 0).edit().putString("login_telephone_number_cache", number)
				.putString("login_password_cache", password).commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Main main = next(login, Main.class);
		waitFor("Main bound to PoCService", () -> main.service != null);
		service = main.service;
		return main;
	}
}
