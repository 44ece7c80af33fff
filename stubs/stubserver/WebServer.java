/*
 * Stand-in for the maker's web server, which can't be had here: a small working replacement that
 * runs on a loopback port. It serves the endpoints the app calls (form POSTs, XML bodies and the
 * file-id service) from what it holds: the accounts it was given, push keys, notices, banners, the
 * published version, transfer logs, PC agents that registered, stored files and their ids. Where
 * the real server would push through Firebase, it queues the message for the device's push key;
 * a run fetches the queue (GET /stub/push?key=...) and hands each message to the app's push
 * service, as Firebase would. Sign-in is a plain stand-in: the account and password are checked
 * against what it holds, nothing more.
 *
 * Start: java -cp target/classes:$(cat target/cp.txt) stubserver.WebServer [port] [accounts-file]
 * An accounts file holds one "email password" per line.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {

	public static final int PUSH_NEW_AGENT = 100, PUSH_LOGOUT = 101, PUSH_PASSWORD_CHANGE = 102,
			PUSH_EMAIL_CHANGE = 103, PUSH_DROP_ACCOUNT = 104, PUSH_NOTICE = 200;

	/** One account: its hashed password, push key, agents and quota. */
	static class Account {
		String email, passwordHash, pushKey;
		List<Map<String, String>> agents = new ArrayList<>();
		long currentData, capacity = 200L * 1024 * 1024;
		String joinDate = "2026-01-01";
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Push keys of devices, by device id (android_pushkey_input.php). */
	final Map<String, String> devicePushKeys = new LinkedHashMap<>();
	final Map<String, List<Map<String, String>>> pushQueue = new LinkedHashMap<>();
	final List<Map<String, String>> notices = new ArrayList<>();
	/** Banners of the Japanese start screen: {image address, link}. */
	public final List<String[]> banners = new ArrayList<>();
	public final List<Map<String, String>> transferLogs = new ArrayList<>();
	final Map<String, String> userVersions = new LinkedHashMap<>();
	public int publicVersionCode;
	public String publicVersionName = "";
	/** Paths asked for, in order of arrival. */
	public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
	public final FileShare fileShare;
	private HttpServer server;

	public WebServer(File storage) {
		fileShare = new FileShare(this, storage);
	}

	public static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds an account with a plain password; the app sends its SHA-256, so that is kept. */
	public synchronized void addAccount(String email, String password) {
		Account account = new Account();
		account.email = email;
		account.passwordHash = sha256(password);
		accounts.put(email, account);
	}

	public synchronized void addNotice(String subject, String contents, String location) {
		Map<String, String> notice = new LinkedHashMap<>();
		notice.put("notice_id", String.valueOf(notices.size() + 1));
		notice.put("notice_subject", subject);
		notice.put("notice_contents", contents);
		notice.put("notice_date", "2026-12-17");
		notice.put("notice_location", location);
		notices.add(notice);
		for (String key : allPushKeys()) {
			Map<String, String> push = push(PUSH_NOTICE);
			push.put("notice_idx", notice.get("notice_id"));
			push.put("notice_subject", subject);
			push.put("notice_contents", contents);
			push.put("notice_location", location);
			queue(key, push);
		}
	}

	/** A PC agent signs in: it is listed for the account and the account's phone is told. */
	public synchronized void registerAgent(String email, Map<String, String> agent) {
		Account account = accounts.get(email);
		if (account == null) return;
		account.agents.removeIf(a -> a.get("mac").equals(agent.get("mac")));
		agent.put("user_id", email);
		account.agents.add(agent);
		if (account.pushKey != null) {
			Map<String, String> push = push(PUSH_NEW_AGENT);
			push.put("uuid", agent.get("mac"));
			queue(account.pushKey, push);
		}
	}

	/** What the account's owner does on the web site: each change is pushed to the phone. */
	public synchronized void accountChange(String email, int pushType) {
		Account account = accounts.get(email);
		if (account == null) return;
		if (pushType == PUSH_DROP_ACCOUNT) accounts.remove(email);
		if (account.pushKey != null) queue(account.pushKey, push(pushType));
	}

	static Map<String, String> push(int type) {
		Map<String, String> push = new LinkedHashMap<>();
		push.put("type", String.valueOf(type));
		return push;
	}

	synchronized void queue(String pushKey, Map<String, String> message) {
		pushQueue.computeIfAbsent(pushKey, k -> new ArrayList<>()).add(message);
	}

	public synchronized List<Map<String, String>> takePushes(String pushKey) {
		List<Map<String, String>> list = pushQueue.remove(pushKey);
		return list == null ? new ArrayList<>() : list;
	}

	List<String> allPushKeys() {
		List<String> keys = new ArrayList<>(devicePushKeys.values());
		for (Account a : accounts.values()) if (a.pushKey != null && !keys.contains(a.pushKey)) keys.add(a.pushKey);
		return keys;
	}

	Account account(String email, String passwordHash) {
		Account account = accounts.get(email);
		return account != null && account.passwordHash.equals(passwordHash) ? account : null;
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			requests.add(path);
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> form = new LinkedHashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), form);
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (!contentType.startsWith("multipart/") && !path.startsWith("send/"))
				parseForm(new String(body, StandardCharsets.UTF_8), form);
			Object reply;
			synchronized (this) {
				reply = answer(path, form, body, exchange);
			}
			if (reply == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			if (reply instanceof FileShare.Download) {
				((FileShare.Download) reply).send(exchange);
				return;
			}
			byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	@SuppressWarnings("unchecked")
	Object answer(String path, Map<String, String> form, byte[] body, HttpExchange exchange) throws Exception {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		switch (path) {
			case "mobile_login.php": {
				Account account = account(form.get("service_id"), form.get("service_pw"));
				if (account == null) {
					json.put("Result", "Fail");
					return json;
				}
				json.put("Result", "Success");
				JSONArray list = new JSONArray();
				for (Map<String, String> agent : account.agents) list.add(new JSONObject(agent));
				json.put("list", list);
				return json;
			}
			case "get_agenttcpserver_json.php": {
				Account account = accounts.get(form.get("service_id"));
				json.put("Result", account == null ? "Fail" : "Success");
				JSONArray list = new JSONArray();
				if (account != null) for (Map<String, String> agent : account.agents) list.add(new JSONObject(agent));
				json.put("list", list);
				return json;
			}
			case "network_check_json.php":
				array.add(exchange.getRemoteAddress().getAddress().getHostAddress());
				return array;
			case "request_gcmkey.php": {
				Account account = account(form.get("a"), form.get("b"));
				if (account == null) {
					array.add(0);
				} else {
					array.add(1);
					array.add(account.pushKey == null ? "" : account.pushKey);
				}
				return array;
			}
			case "gcm_input_json.php": {
				Account account = accounts.get(form.get("a"));
				if (account != null) account.pushKey = form.get("b");
				array.add(account == null ? 0L : 1L);
				return array;
			}
			case "request_gcmkey_delete.php": {
				Account account = accounts.get(form.get("a"));
				boolean ok = account != null && form.get("b") != null && form.get("b").equals(account.pushKey);
				if (ok) account.pushKey = null;
				array.add(ok ? 1 : 0);
				return array;
			}
			case "request_mobile_logout.php": {
				String key = form.get("gcm");
				boolean known = false;
				for (Account a : accounts.values()) {
					if (key != null && key.equals(a.pushKey)) {
						a.pushKey = null;
						known = true;
					}
				}
				if (known) queue(key, push(PUSH_LOGOUT));
				array.add(known ? 1 : 0);
				return array;
			}
			case "android_pushkey_input.php":
				devicePushKeys.put(form.get("user_mac"), form.get("gcm_key"));
				json.put("Result", "Success");
				return json;
			case "join_page_json.php":
				array.add(join(form.get("a"), form.get("b")));
				return array;
			case "get_notice.php":
				return notices(form);
			case "ad_banner/ad_japan_banner.php": {
				json.put("Result", "Success");
				JSONArray list = new JSONArray();
				for (String[] banner : banners) {
					JSONArray item = new JSONArray();
					item.add(String.valueOf(list.size() + 1));
					item.add(banner[0]);
					item.add(banner[1]);
					list.add(item);
				}
				json.put("list", list);
				return json;
			}
			case "file_transfer_log.php":
				transferLogs.add(new LinkedHashMap<>(form));
				json.put("Result", "Success");
				return json;
			case "user_info.php":
			case "user_info_update.php":
				return userInfo(path, new String(body, StandardCharsets.UTF_8));
			case "version_info_get.php":
			case "version_info_one.php":
				array.add(publicVersionCode > 0 ? 1 : 0);
				array.add(publicVersionCode);
				array.add(publicVersionName);
				return array;
			case "request_userversion_set_android.php":
			case "version_user_info_update.php":
				userVersions.put(String.valueOf(form.get("service_id")), form.get("version_code"));
				json.put("Result", "Success");
				return json;
			case "stub/agent": {
				// a PC agent replacement signs in: service_id, service_pw (plain) and its network fields
				if (account(form.get("service_id"), sha256(String.valueOf(form.get("service_pw")))) == null) {
					array.add(0);
					return array;
				}
				Map<String, String> agent = new LinkedHashMap<>();
				for (String key : new String[]{"mac", "name", "gateway", "subnet", "ip", "port", "real_ip", "host"})
					agent.put(key, String.valueOf(form.getOrDefault(key, "")));
				registerAgent(form.get("service_id"), agent);
				array.add(1);
				return array;
			}
			case "stub/push": {
				for (Map<String, String> message : takePushes(form.get("key"))) array.add(new JSONObject(message));
				return array;
			}
			default:
				return fileShare.answer(path, form, body, exchange);
		}
	}

	/** Sign-up: 1 when the account is made, 2 when the address is taken. */
	int join(String email, String passwordHash) {
		if (email == null || passwordHash == null || email.isEmpty() || passwordHash.isEmpty()) return 0;
		if (accounts.containsKey(email)) return 2;
		Account account = new Account();
		account.email = email;
		account.passwordHash = passwordHash;
		accounts.put(email, account);
		return 1;
	}

	@SuppressWarnings("unchecked")
	JSONObject notices(Map<String, String> form) {
		JSONObject json = new JSONObject();
		if ("getchild".equals(form.get("function"))) {
			for (Map<String, String> notice : notices) {
				if (notice.get("notice_id").equals(form.get("notice_id"))) {
					json.put("Result", "Success");
					json.put("notice_contents", notice.get("notice_contents"));
					return json;
				}
			}
			json.put("Result", "Fail");
			return json;
		}
		int start = form.containsKey("start") ? Integer.parseInt(form.get("start")) : 0;
		// "end" is how many to give from "start" (the app asks start 20, end 20 for its second page)
		int count = form.containsKey("end") ? Integer.parseInt(form.get("end")) : notices.size();
		JSONArray data = new JSONArray();
		// newest first, as a notice board shows them
		for (int i = notices.size() - 1 - start, n = 0; i >= 0 && n < count; i--, n++) {
			Map<String, String> notice = notices.get(i);
			JSONObject item = new JSONObject();
			item.put("notice_id", Long.parseLong(notice.get("notice_id")));
			item.put("notice_subject", notice.get("notice_subject"));
			item.put("notice_date", notice.get("notice_date"));
			data.add(item);
		}
		json.put("Result", "Success");
		json.put("Mode", form.containsKey("start") ? "limit" : "none");
		json.put("Data", data);
		return json;
	}

	String userInfo(String path, String xml) {
		Account account = account(tag(xml, "service_id"), tag(xml, "service_pw"));
		if (account == null) return "<root><Result>Fail</Result></root>";
		if (path.equals("user_info_update.php")) {
			String data = tag(xml, "service_data");
			if (data != null && !"1".equals(tag(xml, "cancelorfail"))) account.currentData += Long.parseLong(data);
			return "<root><Result>Success</Result></root>";
		}
		return "<root><Result>Success</Result><user_info_product>0</user_info_product>"
				+ "<user_info_currentdata>" + account.currentData + "</user_info_currentdata>"
				+ "<user_info_capacity>" + account.capacity + "</user_info_capacity>"
				+ "<user_info_join_date>" + account.joinDate + "</user_info_join_date></root>";
	}

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static void parseForm(String text, Map<String, String> form) throws IOException {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		WebServer server = new WebServer(Files.createTempDirectory("webserver").toFile());
		if (args.length > 1) {
			for (String line : Files.readAllLines(new File(args[1]).toPath())) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2) server.addAccount(parts[0], parts[1]);
			}
		}
		System.out.println("web server replacement on http://127.0.0.1:" + server.start(port) + "/");
	}
}
