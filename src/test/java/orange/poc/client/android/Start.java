package orange.poc.client.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import orange.poc.client.android.testing.PocTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pocstub.Stubs;

/** The app's start here: the stand-in servers on 127.0.0.1, then the launcher's activity under Robolectric. */
@RunWith(PocTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Stubs stubs = Stubs.start();
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("poc_client", 0).edit().putString("server_host", Stubs.HOST).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Screen " + screen.getLocalClassName() + ":");
		print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
		stubs.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
