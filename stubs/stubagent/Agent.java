/*
 * Stands in for the user's PC agent program, which can't be had here: a small working replacement
 * that speaks the app's own protocol on loopback. It signs in to the web-server replacement
 * (POST <server>/stub/agent) so that sign-in and get_agenttcpserver_json.php list it with
 * ip = real_ip = 127.0.0.1: that address is in no private range (CheckNetwork.isNAT), so
 * BaseBackgroundService.connect takes the direct path, and it equals what network_check_json.php
 * answers, so the phone counts as on the same network. It answers the phone on a UDP port
 * (connect 11, phone info 37, heartbeats, the PC list 123, download 105, send 107, cancel 131 and
 * 23/29/31/35/41/43/60), serves each job's TCP connection on a fresh port, and starts the jobs
 * the phone serves (list 121, pull 101, push 103, thumbnails 141, delete 151, folder 25, rename
 * 27, storage 39, received path 33, list cancel 133, exit 13, logout 15, 17/19/21, cancel 131)
 * from a command typed on stdin or from the public methods below.
 * The folder given on the command line is the PC's drive "C:" (see PcFolder); received files are
 * stored in it (the received folder, "C:" until changed). Wire format and byte order: see Wire.
 *
 * Start: java -cp target/classes stubagent.Agent <webserver-url> <account> <password> <folder> [udpPort]
 */
package stubagent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Agent {
	/** The agent version sent in 38; the app wants FlyingFileApplication.FORCE_VERSION, which is 2. */
	public static final int FORCE_VERSION = 2;
	/** Duplicate rule sent to the phone in 0x99 (Config.EDuplication ordinals). */
	public static final int DUP_RENAME = 0, DUP_SKIP = 1;
	/** List types of 121 (UDP.TYPE_LIST_*). */
	public static final int LIST_RECEIVED = 10, LIST_PICTURE = 20, LIST_MOVIE = 30, LIST_MUSIC = 40,
			LIST_DOCUMENT = 50, LIST_RECENT = 60, LIST_EXPLORER = 70;
	static final String IP = "127.0.0.1";
	/** Ops the phone starts; everything else it sends is a reply to one of ours. */
	private static final Set<Integer> PHONE_REQUESTS = new java.util.HashSet<>(Arrays.asList(
			11, 23, 29, 31, 35, 37, 41, 43, 60, 105, 107, 123, 131));

	final String server, account, password;
	final PcFolder folder;
	final int requestedPort;
	final TcpJobs jobs = new TcpJobs(this);
	private String name = "Stub PC", mac;

	volatile File receiveDir;
	volatile boolean crypt = false;
	volatile int duplicateRule = DUP_RENAME;
	volatile int version = FORCE_VERSION;
	volatile boolean quiet = false;
	/** Bytes of the next downloaded file sent before its connection drops; -1 for none. */
	volatile long cutAfter = -1;

	private DatagramSocket udp;
	private volatile boolean online = true;
	private volatile InetSocketAddress phone;
	private volatile String phoneEmail;
	volatile String phoneReceivedPath = "/sdcard/FlyingFile";
	private volatile boolean connected, wifiOnly, mounted, shutdownRequested;
	private volatile int phoneAppVersion = -1, phoneUdpVersion = -1;
	private volatile long lastHeartbeat;
	private final AtomicInteger heartbeats = new AtomicInteger();
	private final AtomicInteger sequence = new AtomicInteger();
	private final Map<Integer, AtomicInteger> opCounts = new ConcurrentHashMap<>();
	private final Map<Integer, CompletableFuture<Wire.Message>> pending = new ConcurrentHashMap<>();
	private final Map<String, byte[]> answered = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
			return size() > 256;
		}
	});
	private final Set<Closeable> active = ConcurrentHashMap.newKeySet();
	final List<File> received = new CopyOnWriteArrayList<>();
	private volatile List<String> lastList = new ArrayList<>();

	/** Result of delete: flag 1 = all deleted, 0 = some failed, 2 = no permission; failed indexes. */
	public static class DeleteResult {
		public int flag = -1;
		public final List<Integer> failed = new ArrayList<>();

		@Override
		public String toString() {
			return "flag " + flag + (failed.isEmpty() ? "" : ", failed " + failed);
		}
	}

	public Agent(String server, String account, String password, File folder, int udpPort) {
		this.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
		this.account = account;
		this.password = password;
		this.folder = new PcFolder(folder);
		this.receiveDir = this.folder.root;
		this.requestedPort = udpPort;
	}

	// ---- life ----

	/** Binds the UDP port on loopback, starts answering and signs in to the web server. */
	public Agent start() throws IOException {
		folder.root.mkdirs();
		udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(IP), requestedPort));
		if (mac == null) mac = String.format("02-00-00-00-%02X-%02X", getUdpPort() >> 8 & 0xff, getUdpPort() & 0xff);
		Thread t = new Thread(this::receiveLoop, "stubagent-udp");
		t.setDaemon(true);
		t.start();
		for (int attempt = 1; ; attempt++) { // the web server may still be starting
			try {
				if (!register()) log("web server did not accept the agent for " + account);
				return this;
			} catch (IOException e) {
				if (attempt == 20) throw e;
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	public void stop() {
		online = false;
		closeActive();
		if (udp != null) udp.close();
	}

	/** Signs in to the web-server replacement; true when it listed the agent. */
	public boolean register() throws IOException {
		String[][] fields = {{"service_id", account}, {"service_pw", password}, {"mac", mac}, {"name", name},
				{"gateway", IP}, {"subnet", "255.0.0.0"}, {"ip", IP}, {"port", String.valueOf(getUdpPort())},
				{"real_ip", IP}, {"host", IP}};
		StringBuilder form = new StringBuilder();
		for (String[] f : fields) {
			form.append(form.length() == 0 ? "" : "&").append(f[0]).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server + "/stub/agent").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream is = c.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; (n = is.read(b)) > 0; ) body.write(b, 0, n);
		}
		online = true;
		return body.toString("UTF-8").replace(" ", "").equals("[1]");
	}

	void log(String text) {
		if (!quiet) System.out.println("[agent] " + text);
	}

	// ---- settings and state (for runs and tests) ----

	public int getUdpPort() {
		return udp.getLocalPort();
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getFolder() {
		return folder.root;
	}

	public File getReceiveDir() {
		return receiveDir;
	}

	/** RC4 on the blocks the agent sends (download, push); the phone picks it for what it sends. */
	public void setCrypt(boolean crypt) {
		this.crypt = crypt;
	}

	/** DUP_RENAME or DUP_SKIP: what the agent does with a file it already has. */
	public void setDuplicateRule(int rule) {
		this.duplicateRule = rule;
	}

	/** The agent version sent in 38; another value than FORCE_VERSION gives the app's update dialog. */
	public void setVersion(int version) {
		this.version = version;
	}

	/** The next download drops its connection once this many bytes (whole blocks) of a file went out, as a broken network would. */
	public void cutNextDownloadAfter(long bytes) {
		this.cutAfter = bytes;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getPhoneEmail() {
		return phoneEmail;
	}

	public String getPhoneReceivedPath() {
		return phoneReceivedPath;
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	public boolean isPhoneMounted() {
		return mounted;
	}

	public boolean isShutdownRequested() {
		return shutdownRequested;
	}

	public int getPhoneUdpVersion() {
		return phoneUdpVersion;
	}

	public int getPhoneAppVersion() {
		return phoneAppVersion;
	}

	public int getHeartbeatCount() {
		return heartbeats.get();
	}

	public long getLastHeartbeat() {
		return lastHeartbeat;
	}

	/** Files the agent stored (sent to the PC or pulled), in order. */
	public List<File> getReceivedFiles() {
		return new ArrayList<>(received);
	}

	/** How many times the phone sent op. */
	public int count(int op) {
		AtomicInteger n = opCounts.get(op);
		return n == null ? 0 : n.get();
	}

	/** Waits until the phone has sent op at least once. */
	public boolean awaitOp(int op, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (count(op) == 0) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(50);
		}
		return true;
	}

	// ---- UDP ----

	private void send(byte[] datagram, InetSocketAddress to) {
		try {
			udp.send(new DatagramPacket(datagram, datagram.length, to));
		} catch (IOException e) {
			log("send failed: " + e);
		}
	}

	private void receiveLoop() {
		byte[] buf = new byte[65536];
		while (!udp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				break;
			}
			if (!online) continue;
			InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
			if (p.getLength() == 0) { // the phone's heartbeat (HeartbeatTimerTask)
				heartbeats.incrementAndGet();
				lastHeartbeat = System.currentTimeMillis();
				continue;
			}
			Wire.Message m = Wire.parse(p.getData(), p.getLength());
			if (m == null) continue;
			opCounts.computeIfAbsent(m.op, k -> new AtomicInteger()).incrementAndGet();
			if (PHONE_REQUESTS.contains(m.op)) {
				try {
					answer(m, from);
				} catch (Exception e) {
					log("bad message " + m.op + ": " + e);
				}
			} else {
				CompletableFuture<Wire.Message> f = pending.remove(m.seq);
				if (f != null) f.complete(m);
			}
		}
	}

	/** Answers a message the phone started, with the phone's sequence. */
	private void answer(Wire.Message m, InetSocketAddress from) throws IOException {
		String key = m.op + ":" + m.seq;
		byte[] again = m.op == 11 || m.op == 37 ? null : answered.get(key);
		if (again != null) { // the phone sends a request up to 3 times until it hears the reply
			send(again, from);
			return;
		}
		Wire.Reader r = new Wire.Reader(m.body);
		int op = m.op;
		byte[] body = new byte[0];
		switch (m.op) {
			case 11: { // connect: [len1][e-mail][phone id]
				String email = r.short8();
				if (email.equalsIgnoreCase(account)) {
					phone = from;
					phoneEmail = email;
					answered.clear();
					connected = true;
					op = 12;
					log("phone " + email + " connected from " + from);
				} else {
					op = 10;
					log("refused " + email);
				}
				break;
			}
			case 37: { // phone info -> 38 with the agent's name, ip, received folder and version
				phone = from;
				r.short8();
				r.text(r.be16());
				r.text(r.be16());
				r.short8();
				phoneReceivedPath = r.text(r.be32());
				wifiOnly = m.body[m.body.length - 3] == 'T';
				phoneAppVersion = m.body[m.body.length - 2];
				phoneUdpVersion = m.body[m.body.length - 1];
				byte[] ip = Wire.utf8(IP), path = Wire.utf8(folder.pcPath(receiveDir));
				body = Wire.cat(Wire.short8(name), Wire.be16(ip.length), ip, Wire.le32(path.length), path, version,
						version >= 2 ? new byte[]{1, 0} : new byte[0]);
				op = 38;
				log("phone info: received folder " + phoneReceivedPath);
				break;
			}
			case 23:
				op = 24;
				break;
			case 29:
				mounted = true;
				op = 30;
				break;
			case 31:
				mounted = false;
				op = 32;
				break;
			case 35: // [len1][e-mail][len be32][the phone's received folder]
				r.short8();
				phoneReceivedPath = r.text(r.be32());
				log("phone received folder " + phoneReceivedPath);
				op = 36;
				break;
			case 41:
				shutdownRequested = true;
				log("PC shutdown asked");
				op = 42;
				break;
			case 43: // [len1][e-mail]['T'/'F']
				r.short8();
				wifiOnly = r.u8() == 'T';
				log("transfer on Wi-Fi only: " + wifiOnly);
				op = 44;
				break;
			case 60:
				connected = false;
				log("phone logged out");
				op = 61;
				break;
			case 131:
				log("phone cancelled the transfer");
				closeActive();
				op = 132;
				break;
			case 123: { // [len1][e-mail][len be32][path] -> 124 [port be16], then the list on TCP
				r.short8();
				String path = r.text(r.be32());
				log("PC list " + path);
				body = Wire.be16(serve(s -> jobs.servePcList(s, path)));
				op = 124;
				break;
			}
			case 105: // -> 106 [port be16][0]
				body = Wire.cat(Wire.be16(serve(jobs::serveDownload)), 0);
				op = 106;
				break;
			case 107: { // -> 108 [port be16][0][len le32][where the files go]
				byte[] where = Wire.utf8(folder.pcPath(receiveDir));
				body = Wire.cat(Wire.be16(serve(jobs::serveUpload)), 0, Wire.le32(where.length), where);
				op = 108;
				break;
			}
			default:
				return;
		}
		byte[] reply = Wire.datagram(m.seq, op, body);
		if (m.op != 11 && m.op != 37) answered.put(key, reply);
		send(reply, from);
	}

	interface Conversation<T> {
		T run(Socket s) throws IOException;
	}

	interface Serve {
		void run(Socket s) throws IOException;
	}

	private ServerSocket listen() throws IOException {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(IP));
		ss.setSoTimeout(30000);
		return ss;
	}

	private <T> T talk(ServerSocket ss, Conversation<T> c) throws IOException {
		try (ServerSocket server = ss; Socket s = server.accept()) {
			active.add(s);
			s.setSoTimeout(120000);
			return c.run(s);
		} finally {
			active.removeIf(x -> x instanceof Socket && ((Socket) x).isClosed());
		}
	}

	/** Opens a port for one connection of a phone-started job and serves it on its own thread. */
	private int serve(Serve job) throws IOException {
		ServerSocket ss = listen();
		Thread t = new Thread(() -> {
			try {
				talk(ss, s -> {
					job.run(s);
					return null;
				});
			} catch (IOException e) {
				log("job ended: " + e);
			}
		}, "stubagent-job");
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	private void closeActive() {
		for (Closeable c : active) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
		active.clear();
	}

	// ---- PC-started ----

	private String email() {
		return phoneEmail != null ? phoneEmail : account;
	}

	private int nextSeq() {
		return sequence.incrementAndGet() & 0xffff;
	}

	/** Sends a request to the phone and waits for its reply (null when none comes). */
	private Wire.Message request(int op, byte[] body, long timeoutMs) {
		InetSocketAddress to = phone;
		if (to == null) throw new IllegalStateException("no phone has connected");
		int seq = nextSeq();
		CompletableFuture<Wire.Message> f = new CompletableFuture<>();
		pending.put(seq, f);
		send(Wire.datagram(seq, op, body), to);
		try {
			return f.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return null;
		} finally {
			pending.remove(seq);
		}
	}

	/** A PC-started job with a TCP connection: the message carries [len1][e-mail][port be16] + tail. */
	private <T> T job(int op, byte[] tail, Conversation<T> c) throws IOException {
		InetSocketAddress to = phone;
		if (to == null) throw new IllegalStateException("no phone has connected");
		ServerSocket ss = listen();
		send(Wire.datagram(nextSeq(), op, Wire.cat(Wire.short8(email()), Wire.be16(ss.getLocalPort()), tail)), to);
		return talk(ss, c);
	}

	/** A phone path as given, or below the phone's received folder when relative. */
	public String phonePath(String path) {
		return path.startsWith("/") ? path : phoneReceivedPath + "/" + path;
	}

	/** 121: the phone's files of a type (LIST_*); path is used for LIST_EXPLORER ("root" for the top). */
	public List<String> list(int type, String path) throws IOException {
		byte[] tail = new byte[]{(byte) type};
		if (type == LIST_EXPLORER) {
			byte[] p = Wire.utf8(path == null ? "root" : path.equals("root") ? path : phonePath(path));
			tail = Wire.cat(type, Wire.le32(p.length), p, 0);
		}
		List<String> entries = job(121, tail, jobs::phoneList);
		lastList = entries;
		return entries;
	}

	/** 101: copies a phone file or folder into the received folder; returns the stored files. */
	public List<File> pull(String path) throws IOException {
		String p = phonePath(path);
		return job(101, new byte[]{'F'}, s -> jobs.pull(s, p));
	}

	/** 103: sends a file or folder of the served folder (a PC path or a path inside it); returns files sent. */
	public int push(String pcPath) throws IOException {
		File f = folder.resolve(pcPath);
		if (!f.exists()) throw new IOException("no such file on the PC: " + pcPath);
		return job(103, new byte[]{'F'}, s -> jobs.push(s, f));
	}

	/** 141: thumbnails of phone pictures and videos, by path. */
	public Map<String, byte[]> thumbnails(List<String> paths) throws IOException {
		return thumbnailRequests(Collections.singletonList(paths));
	}

	/** 141 with several requests in one session, each sent when the one before is answered. */
	public Map<String, byte[]> thumbnailRequests(List<List<String>> requests) throws IOException {
		List<List<String>> full = new ArrayList<>();
		for (List<String> paths : requests) {
			List<String> f = new ArrayList<>();
			for (String p : paths) f.add(phonePath(p));
			full.add(f);
		}
		return job(141, new byte[0], s -> jobs.thumbnails(s, full));
	}

	/** The pictures and videos of the last list. */
	public List<String> lastListMedia() {
		List<String> media = new ArrayList<>();
		for (String line : lastList) {
			String[] f = line.split("\\|");
			if (f.length > 2 && (f[2].equals("Picture") || f[2].equals("Movie"))) media.add(f[0]);
		}
		return media;
	}

	/** 151: deletes phone files or folders. */
	public DeleteResult delete(List<String> paths) throws IOException {
		List<String> full = new ArrayList<>();
		for (String p : paths) full.add(phonePath(p));
		return job(151, new byte[0], s -> jobs.delete(s, full));
	}

	private static int result(Wire.Message reply) {
		return reply == null || reply.body.length == 0 ? -1 : reply.body[0] & 0xff;
	}

	/** 25: makes a folder on the phone; 1 made, 2 there already, 3 no permission, 0 failed, -1 no reply. */
	public int mkdir(String path) {
		byte[] p = Wire.utf8(phonePath(path));
		return result(request(25, Wire.cat(Wire.short8(email()), Wire.le32(p.length), p), 10000));
	}

	/** 27: renames a phone file (to a full path, or a name in the same folder); 1 done, -1 no reply. */
	public int rename(String from, String to) {
		String a = phonePath(from);
		String b = to.contains("/") ? phonePath(to) : a.substring(0, a.lastIndexOf('/') + 1) + to;
		byte[] pa = Wire.utf8(a), pb = Wire.utf8(b);
		return result(request(27, Wire.cat(Wire.short8(email()), Wire.le32(pa.length), pa, Wire.le32(pb.length), pb), 10000));
	}

	/** 39: the phone's storage: {code, internal free, external free (code 2 only)}, null without reply. */
	public long[] storage() {
		Wire.Message m = request(39, Wire.short8(email()), 10000);
		if (m == null || m.body.length < 9) return null;
		long used = m.body.length >= 17 ? Wire.be64(m.body, 9) : -1;
		return new long[]{m.body[0], Wire.be64(m.body, 1), used};
	}

	/** 33: the PC's received folder changes to pcPath (made if missing); true when the phone answered. */
	public boolean setReceivedPath(String pcPath) {
		File dir = folder.resolve(pcPath);
		dir.mkdirs();
		receiveDir = dir;
		byte[] p = Wire.utf8(folder.pcPath(dir));
		return request(33, Wire.cat(Wire.short8(email()), Wire.le32(p.length), p), 10000) != null;
	}

	/** 133: stops a list the phone is sending. */
	public boolean listCancel() {
		return request(133, new byte[0], 10000) != null;
	}

	/** 131: the PC cancels the transfer under way. */
	public boolean cancel() {
		closeActive();
		return request(131, new byte[0], 10000) != null;
	}

	/** 13: the agent exits; it stops answering until register() (command "login"). */
	public boolean exit() {
		return leave(13);
	}

	/** 15: the agent signs out; it stops answering until register() (command "login"). */
	public boolean logout() {
		return leave(15);
	}

	private boolean leave(int op) {
		Wire.Message m = request(op, Wire.short8(email()), 3000);
		online = false;
		connected = false;
		closeActive();
		return m != null;
	}

	/** 17 / 19 / 21: the account's password or e-mail changed, or it was dropped; the phone stops its service. */
	public boolean passwordChanged() {
		return request(17, Wire.short8(email()), 5000) != null;
	}

	public boolean emailChanged() {
		return request(19, Wire.short8(email()), 5000) != null;
	}

	public boolean accountDropped() {
		return request(21, new byte[0], 5000) != null;
	}

	// ---- stdin ----

	private static List<String> words(String line) {
		List<String> out = new ArrayList<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2));
		return out;
	}

	private static int listType(String word) {
		switch (word) {
			case "received": return LIST_RECEIVED;
			case "pictures": return LIST_PICTURE;
			case "movies": return LIST_MOVIE;
			case "music": return LIST_MUSIC;
			case "documents": return LIST_DOCUMENT;
			case "recent": return LIST_RECENT;
			case "explorer": return LIST_EXPLORER;
			default: return Integer.parseInt(word);
		}
	}

	/** Runs one typed command; false when the agent should end. */
	public boolean command(String line) throws IOException {
		List<String> w = words(line);
		if (w.isEmpty()) return true;
		String a1 = w.size() > 1 ? w.get(1) : null, a2 = w.size() > 2 ? w.get(2) : null;
		List<String> rest = w.subList(1, w.size());
		switch (w.get(0)) {
			case "list": {
				int type = a1 == null ? LIST_RECEIVED : listType(a1);
				for (String e : list(type, a2)) System.out.println(e);
				break;
			}
			case "pull":
				System.out.println("stored " + pull(a1));
				break;
			case "push":
				System.out.println("sent " + push(a1) + " file(s)");
				break;
			case "thumbs": {
				Map<String, byte[]> t = thumbnails(rest.isEmpty() ? lastListMedia() : rest);
				for (Map.Entry<String, byte[]> e : t.entrySet()) System.out.println(e.getKey() + " " + e.getValue().length + " bytes");
				break;
			}
			case "delete":
				System.out.println(delete(rest));
				break;
			case "mkdir":
				System.out.println("result " + mkdir(a1));
				break;
			case "rename":
				System.out.println("result " + rename(a1, a2));
				break;
			case "storage":
				System.out.println(Arrays.toString(storage()));
				break;
			case "recvpath":
				System.out.println("answered " + setReceivedPath(a1));
				break;
			case "listcancel":
				System.out.println("answered " + listCancel());
				break;
			case "cancel":
				System.out.println("answered " + cancel());
				break;
			case "logout":
				System.out.println("answered " + logout());
				break;
			case "exit":
				System.out.println("answered " + exit());
				return false;
			case "password":
				System.out.println("answered " + passwordChanged());
				break;
			case "email":
				System.out.println("answered " + emailChanged());
				break;
			case "drop":
				System.out.println("answered " + accountDropped());
				break;
			case "login":
				System.out.println("listed " + register());
				break;
			case "crypt":
				setCrypt("on".equals(a1));
				break;
			case "dup":
				setDuplicateRule("skip".equals(a1) ? DUP_SKIP : DUP_RENAME);
				break;
			case "version":
				setVersion(Integer.parseInt(a1));
				break;
			case "status":
				System.out.println("udp " + getUdpPort() + ", connected " + connected + ", phone " + phoneEmail
						+ " " + phone + ", heartbeats " + heartbeats + ", phone folder " + phoneReceivedPath
						+ ", received folder " + folder.pcPath(receiveDir) + ", crypt " + crypt + ", dup " + duplicateRule);
				break;
			case "quit":
				return false;
			default:
				System.out.println("commands: list [received|pictures|movies|music|documents|recent|explorer [path]], "
						+ "pull <phone path>, push <pc path>, thumbs [paths], delete <paths>, mkdir <path>, "
						+ "rename <path> <name>, storage, recvpath <pc path>, listcancel, cancel, logout, exit, "
						+ "password, email, drop, login, crypt on|off, dup rename|skip, version <n>, status, quit");
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: stubagent.Agent <webserver-url> <account> <password> <folder> [udpPort]");
			System.exit(2);
		}
		Agent agent = new Agent(args[0], args[1], args[2], new File(args[3]),
				args.length > 4 ? Integer.parseInt(args[4]) : 0).start();
		System.out.println("agent replacement on udp " + IP + ":" + agent.getUdpPort() + ", serving " + agent.getFolder());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			try {
				if (!agent.command(line)) {
					agent.stop();
					return;
				}
			} catch (Exception e) {
				System.out.println("failed: " + e);
			}
		}
		Thread.currentThread().join(); // stdin closed: keep serving until killed
	}
}
