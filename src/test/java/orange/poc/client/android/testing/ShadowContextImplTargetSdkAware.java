package orange.poc.client.android.testing;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Lets implicit service intents through below targetSdk 21, as Android's own ContextImpl does. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowContextImplTargetSdkAware extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (service.getComponent() == null && service.getPackage() == null) {
			int targetSdk = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
			if (targetSdk >= Build.VERSION_CODES.LOLLIPOP) {
				throw new IllegalArgumentException("Service Intent must be explicit: " + service);
			}
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
		}
	}
}
