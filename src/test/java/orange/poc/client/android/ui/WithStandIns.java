package orange.poc.client.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import orange.poc.client.android.R;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.service.PoCService;
import orange.poc.client.android.testing.PocTestRunner;
import orange.poc.client.android.util.AccountManager;
import orange.poc.client.android.util.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pocstub.Stubs;

/** Starts the stand-in servers for each test, points the app at them, and runs the main looper while it works. */
@RunWith(PocTestRunner.class)
public abstract class WithStandIns {
	protected static final String ME = "13800000001";
	protected static final String BOB = "13800000002";
	protected static final String CAROL = "13800000003";
	protected final Application app = RuntimeEnvironment.getApplication();
	protected Stubs stubs;
	protected PoCService service;
	/** Set by inCall: Main, and the group called. */
	protected Main main;
	protected GroupModel team;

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
	public final void stopStandIns() throws Exception {
		if (service != null) {
			shutDown(service);
		}
		stubs.stop();
	}

	/** Shuts the engine down, as the app does, and stops what it leaves running. */
	protected static void shutDown(PoCService s) throws ReflectiveOperationException {
		Object engine = field(s, "pocClient");
		s.shutdown();
		// shutdown leaves the presence agent's publish and directory-sync timers on: they would act in the next test
		Timer timers = engine == null ? null : (Timer) field(field(engine, "groupSubscriber"), "refreshTimer");
		if (timers != null) {
			timers.cancel();
		}
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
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

	protected AccountManager db() {
		return new AccountManager(app).open();
	}

	/** The app's text with this pattern, its {0} filled in. */
	protected String format(int pattern, Object argument) {
		return MessageFormat.format(app.getString(pattern), argument);
	}

	/** The error a form shows on an empty required field with this label. */
	protected String required(int field) {
		return format(R.string.validate_required, app.getString(field));
	}

	protected static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the latest dialog. */
	protected static String message() {
		return shadowOf(latest()).getMessage().toString();
	}

	/** Waits for a dialog showing this message; returns it. */
	protected static AlertDialog dialogSaying(String text) throws InterruptedException {
		waitFor("a dialog saying " + text, () -> latest() != null && latest().isShowing()
				&& text.equals(String.valueOf(shadowOf(latest()).getMessage())));
		return latest();
	}

	/** Clicks a button of a shown dialog, as the user does, and runs what the click posts. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types into the text field with this id in the window of a screen or dialog. */
	protected static void type(Window window, int id, String text) {
		((TextView) window.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The string of each item. */
	protected static List<String> names(List<?> items) {
		List<String> names = new ArrayList<String>();
		for (Object item : items) {
			names.add(item.toString());
		}
		return names;
	}

	/** What a list shows, row by row (nothing while it has no adapter). */
	protected static List<String> items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return names(items);
	}

	/** Taps the row of a list at this position, as the list draws it. */
	protected static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Long-presses the row of a list at this position, as the list draws it. */
	protected static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
	}

	/** The error the form shows on the field with this id, or null. */
	protected static String error(Window window, int id) {
		CharSequence error = ((TextView) window.findViewById(id)).getError();
		return error == null ? null : error.toString();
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
		PrefsStore.saveLoginPhoneNumber(app, number);
		PrefsStore.saveLoginPassword(app, password);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Main main = next(login, Main.class);
		waitFor("Main bound to PoCService", () -> main.service != null);
		service = main.service;
		return main;
	}

	/** Logs in as login() does and waits for the directory sync that follows to end (its last step stores pres-rules). */
	protected Main loginSynced(String number) throws InterruptedException {
		Main main = login(number, "pw" + number);
		waitFor("directory sync", () -> stubs.document("org.openmobilealliance.pres-rules", "sip:" + number + "@ptt.com", "pres-rules") != null);
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** A group the user made in Main, with the given members added. */
	protected static GroupModel group(Main main, String name, String... members) {
		GroupModel group = main.service.createGroup(name);
		for (String member : members) {
			main.service.addGroupMember(group.code, group.name, new ContactModel("nick" + member, member + "@ptt.com"));
		}
		return group;
	}

	/** Talk opened over the paused Main for a call to the group, as the owner's group menu opens it. */
	protected static Talk callGroup(Main main, GroupModel group) {
		new Instrumentation().callActivityOnPause(main);
		Intent intent = new Intent(main, Talk.class).putExtra("callType", 1).putExtra("callData", group);
		return Robolectric.buildActivity(Talk.class, intent).setup().get();
	}

	/** Logged in as ME, in a call to the group Team of the user, Bob (whose phone is on) and the others; sets main and team. */
	protected Talk inCall(String... others) throws Exception {
		main = login(ME, "secret1");
		List<String> members = new ArrayList<String>(Arrays.asList(others));
		members.add(0, BOB);
		team = group(main, "Team", members.toArray(new String[0]));
		stubs.poc.online(BOB);
		Talk talk = callGroup(main, team);
		waitFor("in the call", () -> !talk.progressDialog.isShowing() && service.getGroups().containsKey(team.code));
		return talk;
	}

	/** The user's contact list on the XCAP server, as the app writes it: name, number pairs. */
	protected void serverContacts(String user, String... nameNumber) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\">"
				+ "<list name=\"oma_allcontacts\"><display-name>oma_allcontacts</display-name>");
		for (int i = 0; i < nameNumber.length; i += 2) {
			xml.append("<entry uri=\"sip:" + nameNumber[i + 1] + "@ptt.com\"><display-name>" + nameNumber[i] + "</display-name></entry>");
		}
		stubs.put("resource-lists", "sip:" + user + "@ptt.com", "index", xml + "</list></resource-lists>");
	}

	/** A group as its owner's app writes it on the XCAP server, with name, number pairs of members; returns its URI. */
	protected String serverGroup(String owner, String id, String name, String... nameNumber) {
		String uri = id + "&" + owner + "@ptt.com";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><group xmlns=\"urn:oma:params:xml:ns:list-service\" "
				+ "xmlns:rl=\"urn:ietf:params:xml:ns:resource-lists\"><list-service uri=\"sip:" + uri.replace("&", "&amp;") + "\"><display-name>"
				+ name + "</display-name><invite-members>false</invite-members><list>");
		for (int i = 0; i < nameNumber.length; i += 2) {
			xml.append("<rl:entry uri=\"sip:" + nameNumber[i + 1] + "@ptt.com\"><rl:display-name>" + nameNumber[i] + "</rl:display-name></rl:entry>");
		}
		stubs.put("org.openmobilealliance.poc-groups", "sip:" + owner + "@ptt.com", id + "&" + owner, xml + "</list></list-service></group>");
		return uri;
	}
}
