package orange.poc.client.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the screens, the service and the call layer share.
 */
public final class AppConfig {
	/** Height of the screen in pixels; picks the layouts. */
	public static int screenHeight;
	/** A phone call is going on: received PoC speech is not played. */
	public static boolean inCall;
	/** Talk is in front and handles the media buttons itself. */
	public static boolean foreground;
	/** Ad-hoc call URI -> the name shown for it. */
	public static Map groupNameMap = new HashMap();
	/** Host of the SIP, XCAP and account servers (PrefsStore.getServerHost). */
	public static String serverHost;
}
