package orange.poc.client.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoginJobsTest extends WithStandIns {
	@Test
	public void autoLoginRegistersAndOpensMain() throws Exception {
		Main main = login("13800000001", "secret1");
		assertNotNull(main);
		assertNotNull(stubs.registrations.get("13800000001"));
	}
}
