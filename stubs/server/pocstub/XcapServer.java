// Stand-in for the XDMS (XCAP server, HTTP on 127.0.0.1:19998, /services/<auid>/users/<user>/<document>): keeps each
// document verbatim as PUT, applies PUT/DELETE of whole documents and of single elements (/~~/ node selectors of
// name[@attr="value"] steps, missing parents created), gives each change a new etag, and answers
// org.openmobilealliance.xcap-directory/users/<user>/directory.xml with the user's documents and the groups listing him.
// A change to a user's resource-lists is passed to the PoC server, which NOTIFYs his presence subscriptions.
package pocstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XcapServer implements HttpHandler {
	private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z_][\\w:.-]*)([^>]*?)(/?)>");
	private static final Pattern STEP = Pattern.compile("([^\\[]+)(?:\\[@([^=]+)=\"([^\"]*)\"\\])?");
	private final Stubs store;

	XcapServer(Stubs store) {
		this.store = store;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/services/".length()).replace("&amp;", "&");
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = x.getRequestMethod();
		String[] parts = path.split("/~~/", 2);
		String[] key = parts[0].split("/");
		int code = 404;
		String out = "";
		String type = null;
		synchronized (store) {
			Stubs.Doc doc = store.docs.get(parts[0]);
			if (key.length != 4 || !key[1].equals("users")) {
				code = 404;
			} else if (key[0].equals("org.openmobilealliance.xcap-directory") && method.equals("GET")) {
				String host = x.getRequestHeaders().getFirst("Host");
				out = directory(key[2], host != null ? host : Stubs.HOST + ":" + x.getLocalAddress().getPort());
				type = "application/vnd.oma.xcap-directory+xml";
				code = 200;
			} else if (parts.length == 1 && method.equals("PUT")) {
				code = doc == null ? 201 : 200;
				doc = new Stubs.Doc(body, x.getRequestHeaders().getFirst("Content-Type"), store.newEtag());
				store.docs.put(parts[0], doc);
			} else if (doc == null) {
				code = 404;
			} else if (parts.length == 1 && method.equals("DELETE")) {
				store.docs.remove(parts[0]);
				code = 200;
			} else if (parts.length == 1) {
				out = doc.text;
				type = doc.type;
				code = 200;
			} else {
				String text = doc.text;
				int from = 0;
				int to = text.length();
				int[] hit = null;
				String[] steps = parts[1].split("/");
				for (int i = 0; i < steps.length; i++) {
					Matcher step = STEP.matcher(steps[i]);
					step.matches();
					hit = child(text, from, to, step.group(1), step.group(2), step.group(3));
					if (hit == null && (i == steps.length - 1 || !method.equals("PUT"))) {
						break;
					}
					if (hit == null) {
						String name = step.group(1);
						String element = "<" + name + (step.group(2) == null ? "" : " " + step.group(2) + "=\"" + step.group(3) + "\"")
								+ "></" + name + ">";
						text = text.substring(0, to) + element + text.substring(to);
						hit = child(text, from, to + element.length(), step.group(1), step.group(2), step.group(3));
					}
					if (i < steps.length - 1) {
						from = hit[2];
						to = hit[3];
					}
				}
				if (method.equals("PUT")) {
					// a self-closing element is kept in the open form the client's parsers read
					String element = body.trim().replaceAll("^<([\\w:.-]+)([^>]*?)\\s*/>$", "<$1$2></$1>");
					code = hit == null ? 201 : 200;
					text = hit == null ? text.substring(0, to) + element + text.substring(to)
							: text.substring(0, hit[0]) + element + text.substring(hit[1]);
				} else if (hit != null && method.equals("DELETE")) {
					text = text.substring(0, hit[0]) + text.substring(hit[1]);
					code = 200;
				} else if (hit != null) {
					out = text.substring(hit[0], hit[1]);
					type = "application/xcap-el+xml";
					code = 200;
				}
				if (!text.equals(doc.text)) {
					doc = new Stubs.Doc(text, doc.type, store.newEtag());
					store.docs.put(parts[0], doc);
				}
			}
			if (code < 300 && doc != null) {
				x.getResponseHeaders().set("ETag", "\"" + doc.etag + "\"");
			}
		}
		if (code < 300 && key[0].equals("resource-lists") && !method.equals("GET")) {
			store.poc.contactsChanged(Stubs.number(key[2]));
		}
		Stubs.reply(x, code, type, out.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The first element among the children of text[from, to) with this local name (and attribute value, if given):
	 * {start, end, content start, content end}, or null.
	 */
	private static int[] child(String text, int from, int to, String name, String attr, String value) {
		Matcher m = TAG.matcher(text).region(from, to);
		Pattern attribute = Pattern.compile("\\s" + Pattern.quote(attr == null ? "" : attr) + "=\"([^\"]*)\"");
		int depth = 0;
		int[] hit = null;
		while (m.find()) {
			if (!m.group(1).isEmpty()) {
				if (--depth == 0 && hit != null) {
					hit[1] = m.end();
					hit[3] = m.start();
					return hit;
				}
				continue;
			}
			if (depth == 0 && localName(m.group(2)).equals(localName(name))) {
				Matcher a = attribute.matcher(m.group(3));
				if (attr == null || a.find() && a.group(1).replace("&amp;", "&").equals(value)) {
					hit = new int[] { m.start(), m.end(), m.end(), m.end() };
				}
			}
			if (m.group(4).isEmpty()) {
				depth++;
			} else if (depth == 0 && hit != null) {
				return hit;
			}
		}
		return null;
	}

	private static String localName(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	/** One folder per auid with one entry per document of the user, and the poc-groups that list him as a member. */
	private String directory(String user, String host) {
		Map<String, StringBuilder> folders = new TreeMap<String, StringBuilder>();
		for (Map.Entry<String, Stubs.Doc> e : store.docs.entrySet()) {
			String[] key = e.getKey().split("/");
			if (key[2].equals(user) || key[0].equals(Stubs.GROUPS) && Stubs.entries(e.getValue().text).contains(Stubs.number(user))) {
				StringBuilder folder = folders.get(key[0]);
				if (folder == null) {
					folder = new StringBuilder();
					folders.put(key[0], folder);
				}
				folder.append("<entry uri=\"").append(("http://" + host + "/services/" + e.getKey()).replace("&", "&amp;"))
						.append("\" etag=\"").append(e.getValue().etag).append("\"/>");
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xcap-directory xmlns=\"urn:oma:xml:xdm:xcap-directory\">");
		for (Map.Entry<String, StringBuilder> folder : folders.entrySet()) {
			xml.append("<folder auid=\"").append(folder.getKey()).append("\">").append(folder.getValue()).append("</folder>");
		}
		return xml.append("</xcap-directory>").toString();
	}
}
