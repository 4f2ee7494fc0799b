package orange.poc.client.android.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.domain.ContactModel;

import org.wellador.presence.XcapHttpClient;

/**
 * Client of the account server: http://AppConfig.serverHost:8000/terminal/, form POSTs
 * (application/x-www-form-urlencoded, UTF-8), success is HTTP 200:
 * <pre>
 * isRegistered    mobile                               200, body "true" or "false"
 * register        nickname, password, mobile, email    200; 409 when the mobile is already registered
 * resetPassword   mobile                               200; 404 when the mobile is not registered
 * changePassword  mobile, oldPassword, newPassword     200; 403 when the old password is wrong
 * matchPhoneBook  numbers (comma-separated)            200, body: the registered ones among them, comma-separated
 * storeList       numbers (comma-separated)            200
 * </pre>
 */
public final class AccountService {

	private static String url(String path) {
		return "http://" + AppConfig.serverHost + ":8000/terminal/" + path;
	}

	private static int post(String path, String form) {
		return XcapHttpClient.post(url(path), form);
	}

	private static String numbers(List<ContactModel> contacts) {
		StringBuilder sb = new StringBuilder();
		for (ContactModel contact : contacts) {
			sb.append(sb.length() > 0 ? "," : "").append(contact.number);
		}
		return "numbers=" + Uri.encode(sb.toString());
	}

	public static boolean isPhoneRegistered(String mobile) {
		return "true".equals(XcapHttpClient.postForBody(url("isRegistered"), "mobile=" + Uri.encode(mobile)));
	}

	public static boolean register(String nickname, String password, String mobile, String email) {
		return post("register", "nickname=" + Uri.encode(nickname) + "&password=" + Uri.encode(password) + "&mobile="
				+ Uri.encode(mobile) + "&email=" + Uri.encode(email)) == 200;
	}

	public static boolean requestPasswordReset(String mobile) {
		return post("resetPassword", "mobile=" + Uri.encode(mobile)) == 200;
	}

	public static boolean changePassword(String mobile, String oldPassword, String newPassword) {
		return post("changePassword", "mobile=" + Uri.encode(mobile) + "&oldPassword=" + Uri.encode(oldPassword)
				+ "&newPassword=" + Uri.encode(newPassword)) == 200;
	}

	/** The phone-book contacts whose numbers are registered PoC users, or null if none. */
	public static List<ContactModel> matchPhoneBook(List<ContactModel> contacts) {
		String body = XcapHttpClient.postForBody(url("matchPhoneBook"), numbers(contacts));
		List<ContactModel> matched = new ArrayList<ContactModel>();
		for (ContactModel contact : contacts) {
			if (body != null && ("," + body.trim() + ",").contains("," + contact.number + ",")) {
				matched.add(contact);
			}
		}
		return matched.isEmpty() ? null : matched;
	}

	/** Stores the list of phone-book contacts who are PoC users. */
	public static boolean storeList(List<ContactModel> contacts) {
		return post("storeList", numbers(contacts)) == 200;
	}
}
