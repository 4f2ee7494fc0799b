package orange.poc.client.android.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import orange.poc.client.android.R;
import orange.poc.client.android.testing.PocTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PocTestRunner.class)
public class ReasonMapperTest {
	@Test
	public void mapsATimeoutAndASipErrorAndShowsAnUnknownReasonAsItCame() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals(res.getString(R.string.reason_register_timeout), ReasonMapper.mapReason("REGISTER Timeout", res));
		assertEquals(res.getString(R.string.reason_busy), ReasonMapper.mapReason("486 Busy Here", res));
		assertEquals("REGISTER 403 Forbidden", ReasonMapper.mapReason("REGISTER 403 Forbidden", res));
	}
}
