/*
 * Part of the web server replacement (see WebServer): the file-id service. It keeps the files
 * that are sent, hands out ids and serves look-ups and downloads.
 *
 * A sender asks for an id for the files it is about to send (fileid_realtime) and keeps the files
 * on the phone. A receiver looks the id up (filelist), then either connects to the sender itself
 * or asks for the files here (multifiledownload). Such a request waits until the sender has sent
 * them: the sender is pushed "mode=filetransfer" with this server as relay host, asks which parts
 * the receiver already has (skiplist) and posts the files (send/{id}); they are kept under
 * storage/{id}/{index} and streamed to the receiver. Stored files are served again to later
 * requests (a resumed download sends "existfiles", the bytes of each file it already has) until the
 * id is cancelled or deleted. Which way a look-up points the receiver is the setting route.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileShare {

	/**
	 * Routes a look-up can give: RELAY gives no address, so the receiver downloads through this
	 * server at once; RECEIVER_CONNECTS gives the sender's address (the receiver opens the socket);
	 * SENDER_CONNECTS tells the receiver to wait and pushes the receiver's address to the sender.
	 * The direct ones need both addresses; without them the relay is used.
	 */
	public static final int RELAY = 0, RECEIVER_CONNECTS = 1, SENDER_CONNECTS = 2;
	public int route = RELAY;

	static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	/** What one id may hold when no account's quota applies (the app's own limit). */
	static final long MAX_ID_BYTES = 10L * 1024 * 1024 * 1024;
	/** How long a download waits for the sender's files (the app gives up after 60 s). */
	static final long WAIT_MS = 60_000;

	/** One file id: what the sender announced, how to reach both ends, what is stored. */
	static class Share {
		String id, email, pushKey, host, senderIp, senderPort, senderType, receiverUuid;
		String receiverIp, receiverPort, existfiles = "", sendSkip;
		final List<String> names = new ArrayList<>();
		final List<Long> sizes = new ArrayList<>();
		boolean secure, append, pushed, touched, deleted;
		volatile boolean cancelled;
		int route, waiting;
		/** File i is stored from byte start[i] to its end; null until the sender's files came. */
		long[] start;
	}

	final WebServer server;
	final File storage;
	final Map<String, Share> shares = new LinkedHashMap<>();
	final SecureRandom random = new SecureRandom();

	FileShare(WebServer server, File storage) {
		this.server = server;
		this.storage = storage;
	}

	Object answer(String path, Map<String, String> form, byte[] body, HttpExchange exchange) throws Exception {
		int slash = path.indexOf('/');
		String name = slash < 0 ? path : path.substring(0, slash);
		if (name.equals("fileid_realtime")) return create(form, exchange);
		if (name.equals("status_realtime")) return status(form.get("email"));
		if (slash < 0) return null;
		Share share = shares.get(path.substring(slash + 1).trim().toUpperCase());
		switch (name) {
			case "filelist":
				return lookUp(share, form);
			case "notify":
				if (share == null) return fail("The file ID does not exist.");
				if (share.route == SENDER_CONNECTS && !share.pushed) pushDirect(share);
				return ok();
			case "multifiledownload":
				return download(share, form);
			case "skiplist": {
				if (share == null) return fail("The file ID does not exist.");
				share.sendSkip = share.existfiles;
				JSONObject json = ok();
				json.put("existfiles", share.sendSkip);
				return json;
			}
			case "send":
				return send(share, body, exchange.getRequestHeaders().getFirst("Content-Type"));
			case "cancel":
				if (share == null) return fail("The file ID does not exist.");
				share.cancelled = true;
				drop(share);
				return ok();
			case "fileiddel_realtime":
				if (share == null) return fail("The file ID does not exist.");
				drop(share);
				return ok();
			case "touch":
				if (share == null) return fail("The file ID does not exist.");
				return share.touched ? ok() : fail("Nobody has asked for the files yet.");
			case "reject":
				// the favourite device the id was pushed to is busy: it is no longer waited for
				if (share == null || !String.valueOf(form.get("receiver_uuid")).equals(share.receiverUuid))
					return fail("The file ID was not sent to this device.");
				share.receiverUuid = null;
				return ok();
			default:
				return null;
		}
	}

	@SuppressWarnings("unchecked")
	JSONObject create(Map<String, String> form, HttpExchange exchange) throws Exception {
		JSONArray names = (JSONArray) new JSONParser().parse(form.getOrDefault("filenames", "[]"));
		JSONArray sizes = (JSONArray) new JSONParser().parse(form.getOrDefault("filesizes", "[]"));
		if (names.isEmpty() || names.size() != sizes.size()) return fail("There are no files to send.");
		Share share = new Share();
		long total = 0;
		for (int i = 0; i < names.size(); i++) {
			long size = ((Number) sizes.get(i)).longValue();
			if (size < 0) return fail("Wrong file size.");
			share.names.add(String.valueOf(names.get(i)));
			share.sizes.add(size);
			total += size;
		}
		share.email = empty(form.get("email")) ? null : form.get("email");
		WebServer.Account account = share.email == null ? null : server.accounts.get(share.email);
		if (account != null ? used(share.email) + total > account.capacity : total > MAX_ID_BYTES)
			return fail("There is not enough storage for these files.");
		share.pushKey = !empty(form.get("gcm_key")) ? form.get("gcm_key") : server.devicePushKeys.get(form.get("uuid"));
		if (share.pushKey == null && account != null) share.pushKey = account.pushKey;
		share.secure = "T".equals(form.get("secure")) && share.email != null;
		share.append = !"F".equals(form.get("append"));
		share.senderIp = form.get("ip");
		share.senderPort = form.get("port");
		share.senderType = form.getOrDefault("sender_type", "1");
		String host = exchange.getRequestHeaders().getFirst("Host");
		share.host = host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
		do {
			StringBuilder id = new StringBuilder();
			for (int i = 0; i < 6; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
			share.id = id.toString();
		} while (shares.containsKey(share.id) || dir(share).exists());
		shares.put(share.id, share);
		// a favourite device picked by the sender is told of the id (P3)
		share.receiverUuid = form.get("receiver_uuid");
		String receiverKey = share.receiverUuid == null ? null : server.devicePushKeys.get(share.receiverUuid);
		if (receiverKey != null) {
			JSONObject info = new JSONObject();
			info.put("name", form.getOrDefault("name", ""));
			info.put("model", form.getOrDefault("model", ""));
			info.put("uuid", form.getOrDefault("uuid", ""));
			info.put("sender_type", share.senderType);
			Map<String, String> push = push(share, "filetransfer");
			push.put("info", info.toJSONString());
			server.queue(receiverKey, push);
		}
		JSONObject json = ok();
		json.put("fileid", share.id);
		return json;
	}

	@SuppressWarnings("unchecked")
	JSONObject lookUp(Share share, Map<String, String> form) {
		if (share == null) return fail("The file ID does not exist.");
		if (share.secure && !share.email.equalsIgnoreCase(String.valueOf(form.get("email")).trim())) {
			JSONObject json = fail(form.get("email") == null ? "Enter the sender's email address."
					: "The email address is not the sender's.");
			json.put("secure", true);
			return json;
		}
		share.touched = true;
		share.receiverIp = form.get("ip");
		share.receiverPort = form.get("port");
		JSONObject json = ok();
		json.put("fileid", share.id);
		JSONArray info = new JSONArray();
		for (int i = 0; i < share.names.size(); i++) {
			JSONObject item = new JSONObject();
			item.put("name", share.names.get(i));
			item.put("size", share.sizes.get(i));
			info.add(item);
		}
		json.put("info", info);
		json.put("realtime", true);
		json.put("append", share.append);
		json.put("senderdevicetype", share.senderType.matches("\\d+") ? Long.parseLong(share.senderType) : 1L);
		share.route = RELAY;
		if (share.start == null && route == RECEIVER_CONNECTS && !empty(share.senderIp) && !empty(share.senderPort)) {
			share.route = RECEIVER_CONNECTS;
			json.put("ip", share.senderIp);
			json.put("port", share.senderPort);
		} else if (share.start == null && route == SENDER_CONNECTS && !empty(share.receiverIp) && !empty(share.receiverPort)) {
			share.route = SENDER_CONNECTS;
			json.put("ip", share.receiverIp);
			json.put("port", share.receiverPort);
		}
		json.put("is_server", share.route == SENDER_CONNECTS);
		return json;
	}

	/** Sender connects: it is given the receiver's address (P1), then told to send (P2). */
	@SuppressWarnings("unchecked")
	void pushDirect(Share share) {
		if (share.pushKey == null) return;
		JSONObject info = new JSONObject();
		info.put("is_server", "F");
		info.put("receiver_ip", share.receiverIp);
		info.put("receiver_port", share.receiverPort);
		Map<String, String> push = push(share, "direct");
		push.put("fileidinfo", info.toJSONString());
		server.queue(share.pushKey, push);
		pushTransfer(share);
	}

	/** P2: the sender is to send the files, to this server as relay host. */
	boolean pushTransfer(Share share) {
		if (share.pushKey == null) return false;
		Map<String, String> push = push(share, "filetransfer");
		push.put("host", share.host);
		server.queue(share.pushKey, push);
		share.pushed = true;
		return true;
	}

	static Map<String, String> push(Share share, String mode) {
		Map<String, String> push = new LinkedHashMap<>();
		push.put("mode", mode);
		push.put("fileid", share.id);
		return push;
	}

	/** Waits (the server's lock released) until the sender's files are here, then streams them. */
	Object download(Share share, Map<String, String> form) throws Exception {
		if (share == null) return new Download(256, null);
		share.existfiles = form.getOrDefault("existfiles", "");
		share.waiting++;
		try {
			long until = System.currentTimeMillis() + WAIT_MS;
			while (share.start == null && !share.cancelled && !share.deleted) {
				if (!share.pushed && !pushTransfer(share)) return new Download(251, null);
				long left = until - System.currentTimeMillis();
				if (left <= 0) return new Download(252, null);
				server.wait(left);
			}
			if (share.cancelled || share.start == null) return new Download(255, null);
			Map<Integer, Long> have = skipList(share.existfiles);
			long offset = form.containsKey("offset") ? Long.parseLong(form.get("offset")) : 0;
			Download download = new Download(200, share);
			for (int i = 0; i < share.sizes.size(); i++) {
				long size = share.sizes.get(i), from = Math.min(Math.max(have.getOrDefault(i, 0L), 0), size);
				if (from < share.start[i]) {
					download.close();
					return new Download(251, null);
				}
				long skip = Math.min(offset, size - from);
				offset -= skip;
				from += skip;
				if (from == size) continue;
				InputStream in = new FileInputStream(new File(dir(share), String.valueOf(i)));
				download.parts.add(in);
				in.skip(from - share.start[i]);
				download.length += size - from;
			}
			return download;
		} finally {
			if (--share.waiting == 0 && share.deleted) removeFiles(share);
		}
	}

	/** The sender's files, one multipart part named "file" each, from the receiver's skip offset. */
	JSONObject send(Share share, byte[] body, String contentType) throws IOException {
		if (share == null || share.cancelled) return fail("The file ID does not exist or was cancelled.");
		if (share.start != null) return fail("The files were sent already.");
		List<int[]> parts = multipart(body, contentType, "file");
		int count = share.names.size();
		if (parts.size() != count) return fail(count + " files expected, " + parts.size() + " sent.");
		Map<Integer, Long> skip = skipList(share.sendSkip != null ? share.sendSkip : share.existfiles);
		long[] start = new long[count];
		for (int i = 0; i < count; i++) {
			long size = share.sizes.get(i);
			start[i] = Math.min(Math.max(skip.getOrDefault(i, 0L), 0), size);
			// a file the receiver has whole comes whole again: it is dropped
			if (start[i] < size && parts.get(i)[1] - parts.get(i)[0] != size - start[i])
				return fail("File " + (i + 1) + " has " + (parts.get(i)[1] - parts.get(i)[0]) + " bytes, "
						+ (size - start[i]) + " expected.");
		}
		File dir = dir(share);
		dir.mkdirs();
		for (int i = 0; i < count; i++) {
			try (OutputStream out = new FileOutputStream(new File(dir, String.valueOf(i)))) {
				if (start[i] < share.sizes.get(i)) out.write(body, parts.get(i)[0], parts.get(i)[1] - parts.get(i)[0]);
			}
		}
		share.start = start;
		server.notifyAll();
		return ok();
	}

	@SuppressWarnings("unchecked")
	JSONObject status(String email) {
		WebServer.Account account = email == null ? null : server.accounts.get(email);
		if (account == null) return fail("The account does not exist.");
		JSONObject json = ok();
		json.put("used", used(email));
		json.put("max", account.capacity);
		return json;
	}

	/** Bytes stored for the ids of an account. */
	long used(String email) {
		long used = 0;
		for (Share share : shares.values()) {
			File[] files = email.equals(share.email) ? dir(share).listFiles() : null;
			if (files != null) for (File f : files) used += f.length();
		}
		return used;
	}

	/** The id can no longer be looked up; its files go once no download is waiting for them. */
	void drop(Share share) {
		shares.remove(share.id);
		share.deleted = true;
		server.notifyAll();
		if (share.waiting == 0) removeFiles(share);
	}

	void removeFiles(Share share) {
		File[] files = dir(share).listFiles();
		if (files != null) for (File f : files) f.delete();
		dir(share).delete();
	}

	File dir(Share share) {
		return new File(storage, share.id);
	}

	/** "0:100|2:40" gives {0=100, 2=40}. */
	static Map<Integer, Long> skipList(String text) {
		Map<Integer, Long> map = new LinkedHashMap<>();
		for (String pair : String.valueOf(text).split("\\|")) {
			String[] parts = pair.trim().split(":");
			if (parts.length == 2 && parts[0].matches("\\d+") && parts[1].matches("\\d+"))
				map.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
		}
		return map;
	}

	/** Where the parts named name lie in a multipart/form-data body: {from, to} each, in order. */
	static List<int[]> multipart(byte[] body, String contentType, String name) {
		List<int[]> parts = new ArrayList<>();
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!m.find()) return parts;
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), 0);
		int size = delimiter.length - 2;
		while (at >= 0 && at + size + 1 < body.length && !(body[at + size] == '-' && body[at + size + 1] == '-')) {
			int headers = at + size, data = indexOf(body, blank, headers) + 4;
			int end = data < 4 ? -1 : indexOf(body, delimiter, data);
			if (end < 0) break;
			Matcher disposition = Pattern.compile("(?i)content-disposition:[^\\r\\n]*\\bname=\"([^\"]*)\"")
					.matcher(new String(body, headers, data - headers, StandardCharsets.UTF_8));
			if (disposition.find() && disposition.group(1).equals(name)) parts.add(new int[]{data, end});
			at = end + 2;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	static boolean empty(String text) {
		return text == null || text.trim().isEmpty() || text.trim().equals("null");
	}

	@SuppressWarnings("unchecked")
	static JSONObject ok() {
		JSONObject json = new JSONObject();
		json.put("Result", "Success");
		return json;
	}

	@SuppressWarnings("unchecked")
	static JSONObject fail(String message) {
		JSONObject json = new JSONObject();
		json.put("Result", "Fail");
		json.put("Message", message);
		return json;
	}

	/**
	 * A multifiledownload answer: the files' bytes back to back with their length, or an error
	 * status. WebServer sends it outside its lock; a cancel of the id cuts it off.
	 */
	static class Download {
		final int status;
		final Share share;
		final List<InputStream> parts = new ArrayList<>();
		long length;

		Download(int status, Share share) {
			this.status = status;
			this.share = share;
		}

		void send(HttpExchange exchange) throws IOException {
			try {
				exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
				OutputStream out = exchange.getResponseBody();
				byte[] buffer = new byte[65536];
				for (InputStream in : parts) {
					for (int n; (n = in.read(buffer)) > 0; ) {
						if (share.cancelled) return;
						out.write(buffer, 0, n);
					}
				}
				out.close();
			} catch (IOException e) {
				// the receiver went away; WebServer closes the exchange
			} finally {
				close();
			}
		}

		void close() throws IOException {
			for (InputStream in : parts) in.close();
		}
	}
}
