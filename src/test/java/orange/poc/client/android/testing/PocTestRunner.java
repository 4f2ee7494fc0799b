package orange.poc.client.android.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** One runner for every test: NIST SIP, log4j and the JNI codec stay in the application class loader. */
public class PocTestRunner extends RobolectricTestRunner {
	public PocTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("gov.nist.")
				.doNotAcquirePackage("org.apache.log4j.")
				.doNotAcquireClass("orange.poc.client.android.rtp.AmrCode")
				.build();
	}
}
