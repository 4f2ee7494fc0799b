// Stand-in for the operator's back end behind the app's three servers: one store of accounts, XCAP documents and
// SIP registrations shared by the account/version server (AccountServer, HTTP 8000), the XDMS (XcapServer, HTTP 19998)
// and the PoC server (PocServer, SIP/UDP 5060), and the one call that starts them on 127.0.0.1 (stop() ends them).
package pocstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Stubs {
	public static final String HOST = "127.0.0.1";
	static final String GROUPS = "org.openmobilealliance.poc-groups";
	private static final Pattern ENTRY = Pattern.compile("entry uri=\"sip:([^\"]+)\"");

	public static final class Account {
		public String password;
		public String nickname;
		public String email;

		Account(String password, String nickname, String email) {
			this.password = password;
			this.nickname = nickname;
			this.email = email;
		}
	}

	static final class Doc {
		final String text;
		final String type;
		final String etag;

		Doc(String text, String type, String etag) {
			this.text = text;
			this.type = type;
			this.etag = etag;
		}
	}

	/** mobile number -> account */
	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** "auid/users/user/document" (the path under /services/) -> document */
	final Map<String, Doc> docs = new ConcurrentHashMap<String, Doc>();
	/** number -> the address its SIP requests come from */
	public final Map<String, InetSocketAddress> registrations = new ConcurrentHashMap<String, InetSocketAddress>();
	private int etags;

	public AccountServer account;
	public PocServer poc;
	private HttpServer[] http;

	public static Stubs start() throws Exception {
		Stubs stubs = new Stubs();
		stubs.account = new AccountServer(stubs);
		stubs.http = new HttpServer[] { serve(8000, "/terminal/", stubs.account), serve(19998, "/services/", new XcapServer(stubs)) };
		stubs.poc = new PocServer(stubs, 5060);
		return stubs;
	}

	/** An HTTP server on HOST:port that hands the requests under path to the handler, each on a thread of its own. */
	private static HttpServer serve(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext(path, handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Sends the reply: status, Content-Type (when type is not null) and body. */
	static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			x.getResponseHeaders().set("Content-Type", type);
		}
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = x.getResponseBody();
		os.write(body);
		os.close();
	}

	public void stop() {
		poc.stop();
		for (HttpServer server : http) {
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdownNow();
		}
	}

	public void addAccount(String number, String password, String nickname, String email) {
		accounts.put(number, new Account(password, nickname, email));
	}

	/** The stored text of a document, e.g. document("resource-lists", "sip:138...@ptt.com", "index"), or null. */
	public String document(String auid, String user, String name) {
		Doc doc = docs.get(path(auid, user, name));
		return doc == null ? null : doc.text;
	}

	/** Stores a document as another user's client would PUT it (DELETE it when text is null), e.g. put("resource-lists", "sip:138...@ptt.com", "index", xml). */
	public synchronized void put(String auid, String user, String name, String text) {
		if (text == null) {
			docs.remove(path(auid, user, name));
		} else {
			docs.put(path(auid, user, name), new Doc(text, "application/xml", newEtag()));
		}
	}

	private static String path(String auid, String user, String name) {
		return auid + "/users/" + user + "/" + name;
	}

	synchronized String newEtag() {
		return "e" + (++etags);
	}

	/** "sip:138...@ptt.com" or "138...@ptt.com" -> "138..." */
	static String number(String uri) {
		String user = uri.startsWith("sip:") ? uri.substring(4) : uri;
		return user.indexOf('@') < 0 ? user : user.substring(0, user.indexOf('@'));
	}

	/** The numbers of the entry URIs of a resource-lists or poc-group document. */
	static List<String> entries(String text) {
		List<String> numbers = new ArrayList<String>();
		for (Matcher m = ENTRY.matcher(text); m.find();) {
			numbers.add(number(m.group(1)));
		}
		return numbers;
	}

	/** The members of the group whose list-service is sip:group, or null if no user has it. */
	List<String> groupMembers(String group) {
		for (Map.Entry<String, Doc> e : docs.entrySet()) {
			String text = e.getValue().text;
			if (e.getKey().startsWith(GROUPS + "/") && text.replace("&amp;", "&").contains("list-service uri=\"sip:" + group + "\"")) {
				return entries(text);
			}
		}
		return null;
	}

	/** The contacts in the resource-lists of the user with this number. */
	List<String> contacts(String number) {
		for (Map.Entry<String, Doc> e : docs.entrySet()) {
			String[] key = e.getKey().split("/");
			if (key[0].equals("resource-lists") && number(key[2]).equals(number)) {
				return entries(e.getValue().text);
			}
		}
		return new ArrayList<String>();
	}
}
