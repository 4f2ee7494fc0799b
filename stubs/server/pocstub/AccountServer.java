// Stand-in for the account and version server (HTTP on 127.0.0.1:8000): GET /terminal/selectVersion gives the version
// document Login reads (versionCode, and an apkUrl this server serves), GET /terminal/poc.apk that file, and the
// form POSTs of the app's AccountService under /terminal/ work on the shared account store.
package pocstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AccountServer implements HttpHandler {
	/** The version the server offers; Login offers an update when it is above the app's versionCode. */
	public volatile int versionCode = 1;
	/** The numbers of the last storeList call. */
	public volatile List<String> storedList = new ArrayList<String>();
	private final Stubs store;

	AccountServer(Stubs store) {
		this.store = store;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String call = x.getRequestURI().getPath().substring("/terminal/".length());
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (pair.indexOf('=') > 0) {
				form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			}
		}
		String mobile = form.get("mobile");
		Stubs.Account account = mobile == null ? null : store.accounts.get(mobile);
		int code = 200;
		byte[] out = new byte[0];
		String type = "text/plain; charset=UTF-8";
		synchronized (store) {
			if (call.equals("selectVersion")) {
				String apk = "http://" + x.getRequestHeaders().getFirst("Host") + "/terminal/poc.apk";
				out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<version><versionCode>" + versionCode + "</versionCode><apkUrl>" + apk
						+ "</apkUrl></version>").getBytes(StandardCharsets.UTF_8);
				type = "text/xml; charset=UTF-8";
			} else if (call.equals("poc.apk")) {
				out = new byte[22];
				out[0] = 'P';
				out[1] = 'K';
				out[2] = 5;
				out[3] = 6;
				type = "application/vnd.android.package-archive";
			} else if (call.equals("isRegistered")) {
				out = String.valueOf(account != null).getBytes(StandardCharsets.UTF_8);
			} else if (call.equals("register")) {
				if (account != null) {
					code = 409;
				} else {
					store.addAccount(mobile, form.get("password"), form.get("nickname"), form.get("email"));
				}
			} else if (call.equals("resetPassword")) {
				if (account == null) {
					code = 404;
				} else {
					// the new password goes to the user by SMS; here it is only stored
					account.password = String.format("%06d", new Random().nextInt(1000000));
				}
			} else if (call.equals("changePassword")) {
				if (account == null || !account.password.equals(form.get("oldPassword"))) {
					code = 403;
				} else {
					account.password = form.get("newPassword");
				}
			} else if (call.equals("matchPhoneBook") || call.equals("storeList")) {
				List<String> numbers = new ArrayList<String>();
				for (String number : form.getOrDefault("numbers", "").split(",")) {
					if (!number.isEmpty() && (call.equals("storeList") || store.accounts.containsKey(Stubs.number(number)))) {
						numbers.add(number);
					}
				}
				if (call.equals("storeList")) {
					storedList = numbers;
				} else {
					out = String.join(",", numbers).getBytes(StandardCharsets.UTF_8);
				}
			} else {
				code = 404;
			}
		}
		Stubs.reply(x, code, type, out);
	}
}
