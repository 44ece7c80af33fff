/*
 * Runs two-phone file-id tests: this JVM is one phone and the peer JVM is the other. The Early
 * runner's constructor starts the peer process before any test runs. env then starts the
 * web-server replacement and a TLS front that relays to it, writes the trust store the peer was
 * launched with, and sends the peer its first line. A reader thread turns the peer's "@@ " lines
 * into answers, and ask sends one command and waits for one answer. Each test drives this phone
 * through FileIdJobsPeer's helpers and the other phone through ask, so env must run before ask.
 */
package kr.co.zenrarex.flyingfile;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import kr.co.zenrarex.flyingfile.common.dialog.*;
import kr.co.zenrarex.flyingfile.component.bottomsheet.*;
import kr.co.zenrarex.flyingfile.component.fragment.*;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import stubserver.FileShare;
import stubserver.WebServer;

import static kr.co.zenrarex.flyingfile.FileIdJobsPeer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing files by id between two phones: this JVM is one phone and runs the web-server replacement
 * (with an https front, as the app's file-id service is https); the other phone is FileIdJobsPeer in
 * a second JVM, kept for the class and driven by one-line commands.
 */
@RunWith(FileIdJobsTest.Early.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the https front uses the JDK's TLS
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FileIdJobsTest {

	/** Starts the second phone's JVM at once, so that the two Robolectric start-ups overlap; it is told its servers later. */
	public static class Early extends RobolectricTestRunner {
		/**
		 * Temp folder shared by the run: keys.p12, trust.p12, storage and peer.log.
		 */
		public static File dir;
		public static Process peer;

		public Early(Class<?> test) throws Exception {
			super(test);
			// Created in the runner's constructor, before any test, because the peer's command
			// line already names trust.p12 in it.
			dir = Files.createTempDirectory("fileid-run").toFile();
			StringBuilder first = new StringBuilder(), rest = new StringBuilder();
			// Entries containing "httpcomponents" go first, as the peer's Host runner expects; for
			// example "a.jar:httpcomponents-x.jar" becomes "httpcomponents-x.jar:a.jar:".
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
				(entry.contains("httpcomponents") ? first : rest).append(entry).append(File.pathSeparator);
			// stderr is merged into stdout, so stack traces reach the reader in env and land in
			// peer.log; only lines starting with "@@ " become answers.
			peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djavax.net.ssl.trustStore=" + new File(dir, "trust.p12"),
					"-Djavax.net.ssl.trustStorePassword=" + PASS, "-Drobolectric.usePreinstrumentedJars=false", "-cp", first.append(rest).toString(),
					"org.junit.runner.JUnitCore", FileIdJobsPeer.class.getName()).redirectErrorStream(true).start();
			// The peer also stops by itself when its stdin ends, because its reader then queues
			// "quit".
			Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
		}

		@Override // the sandbox sees this class as it is (the process started above)
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Without this, the sandbox would load its own copy of Early, whose static dir and
			// peer would be null.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass(Early.class.getName()).build();
		}
	}

	/**
	 * One password for the key store, the key entry and the trust store.
	 */
	static final String PASS = "fileid-run";
	/**
	 * Answers from the peer with "@@ " removed, plus "exited" once its output ends.
	 */
	static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	static WebServer server;
	/**
	 * peerId stays null until the first ask reads the peer's "ready <id>" line.
	 */
	static String http, peerId;
	static PrintWriter toPeer;

	/**
	 * Any Throwable is swallowed, so the accept and pipe threads end quietly; as daemons, they
	 * never keep the JVM alive.
	 */
	static void daemon(Callable<?> job) {
		Thread t = new Thread(() -> {
			try {
				job.call();
			} catch (Throwable ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The replacement, its https front and the second phone, started once for the class. */
	static void env() throws Exception {
		// The statics persist across tests, so the servers and the peer are set up once per class.
		if (server != null) return;
		File dir = Early.dir, keys = new File(dir, "keys.p12"), trust = new File(dir, "trust.p12");
		server = new WebServer(new File(dir, "storage"));
		// Port 0 lets the replacement choose a free port; the port it returns is used in both
		// URLs.
		int port = server.start(0);
		http = "http://127.0.0.1:" + port + "/";
		// Matches the credentials the peer signs in with.
		server.addAccount("peer@example.com", "secret");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s", "-keyalg", "RSA",
				"-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
				"-storepass", PASS).redirectErrorStream(true).start();
		// The output is drained before waitFor, so a full pipe cannot stall keytool.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore key = KeyStore.getInstance("PKCS12"), trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		try (InputStream in = new FileInputStream(keys); OutputStream out = new FileOutputStream(trust)) {
			key.load(in, PASS.toCharArray());
			// Only the certificate goes into trust.p12; the peer needs no private key to trust the
			// front.
			trusted.setCertificateEntry("s", key.getCertificate("s"));
			trusted.store(out, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(key, PASS.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);
		ServerSocket front = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> { // TLS in, the replacement's plain HTTP out
			while (true) {
				// Each TLS connection gets its own plain socket to the replacement and one pipe
				// per direction. When one direction ends, pipe closes both sockets, which also
				// ends the other direction.
				Socket in = front.accept(), out = new Socket("127.0.0.1", port);
				daemon(() -> pipe(in, out));
				daemon(() -> pipe(out, in));
			}
		});
		Process peer = Early.peer;
		toPeer = new PrintWriter(peer.getOutputStream(), true);
		// A single line with a space between the two URLs, matching the peer's split(" "): urls[0]
		// is the plain server and urls[1] is the https file-id service.
		toPeer.println(http + " https://127.0.0.1:" + front.getLocalPort() + "/");
		File log = new File(dir, "peer.log");
		System.out.println("second phone's log: " + log);
		daemon(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream())); PrintWriter out = new PrintWriter(log)) {
				// Flushed after every line, so the log can be read while the peer runs.
				for (String line; (line = in.readLine()) != null; out.flush()) {
					if (line.startsWith("@@ ")) answers.add(line.substring(3));
					out.println(line);
				}
			} finally {
				// Queuing "exited" when the stream ends lets a waiting ask fail straight away
				// instead of waiting out its timeout.
				answers.add("exited");
			}
			return null;
		});
	}

	static long pipe(Socket from, Socket to) throws Exception {
		try {
			// Copies until end of stream and returns the number of bytes copied.
			return from.getInputStream().transferTo(to.getOutputStream());
		} finally {
			from.close();
			to.close();
		}
	}

	/** Tells the other phone what its user does; gives its answer (this phone's looper runs meanwhile). */
	static String ask(String command) throws Exception {
		String[] got = new String[1];
		// The first call waits up to 120 s while the peer starts Robolectric and signs in; "ready
		// abc" gives a peerId of "abc".
		if (peerId == null) {
			until("the other phone", 120_000, () -> (got[0] = answers.poll()) != null);
			peerId = got[0].substring("ready ".length());
		}
		toPeer.println(command);
		// until keeps running this phone's looper between polls, so both phones make progress.
		until("the other phone", 60_000, () -> (got[0] = answers.poll()) != null);
		assertFalse(got[0], got[0].startsWith("failed") || got[0].equals("exited"));
		return got[0];
	}

	/**
	 * This phone uses plain HTTP for both the server and the file-id URL; only the peer goes
	 * through the https front.
	 */
	static Activity phone() throws Exception {
		env();
		return fileIdTab(http, http);
	}

	/** Files of random bytes in a new folder of this phone's storage. */
	static File files(String folder, int... sizes) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// mkdirs returns false for a folder that already exists, so each test needs a new folder
		// name.
		assertTrue(dir.mkdirs());
		// The random generator is seeded from the folder name, and files are named after it; for
		// example files("Outbox", 300_001, 70_000) gives outbox0.bin of 300001 bytes and
		// outbox1.bin of 70000 bytes.
		Random random = new Random(folder.hashCode());
		for (int i = 0; i < sizes.length; i++) {
			byte[] bytes = new byte[sizes[i]];
			random.nextBytes(bytes);
			Files.write(new File(dir, folder.toLowerCase() + i + ".bin").toPath(), bytes);
		}
		return dir;
	}

	static void sameFiles(File sent, String got) throws Exception {
		// Looks up each sent file by name in the received folder; any extra files there are
		// ignored.
		for (File f : sent.listFiles())
			assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(got, f.getName()).toPath()));
	}

	static void shows(int outcome, String text) {
		// The shown text only has to begin with the outcome string; it may carry more after it.
		assertTrue(text, text.startsWith(RuntimeEnvironment.getApplication().getString(outcome)));
	}

	static boolean dropped(String id) { // asked the way nothing in the app asks (touch/)
		try (InputStream in = new URL(http + "touch/" + id).openStream()) {
			// The IOException is rethrown unchecked so that dropped can be used inside an until
			// condition.
			return new String(in.readAllBytes(), "UTF-8").contains("does not exist");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void sendPicksFilesShowsTheIdToCopyAndShareAndTheOtherPhoneGetsThemDirect() throws Exception {
		Activity tab = phone();
		server.fileShare.route = FileShare.RECEIVER_CONNECTS;
		File out = files("Outbox", 300_001, 70_000);
		String id = send(tab, out);
		FileTransferDialog dialog = transfer();
		dialog.findViewById(R.id.Button_FileTransferCopy).performClick();
		// The clipboard must hold exactly the id, and the share chooser's text must contain it.
		assertEquals(id, tab.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		dialog.findViewById(R.id.Button_FileTransferShare).performClick();
		Intent chooser = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(id));
		// The peer answers a receive with "<outcome>|<folder>".
		String[] got = ask("receive " + id).split("\\|");
		shows(R.string.FileDownloadDialog_FileTransSuccess, got[0]);
		sameFiles(out, got[1]);
		// This phone's send window finishes only after the peer has received the files.
		until("the send's end", 10_000, dialog::isFinish);
		shows(R.string.FileDownloadDialog_FileTransSuccess, text(dialog, R.id.TextView_CurrentFileName));
	}

	@Test
	public void receiveByTypedIdThroughTheRelay() throws Exception {
		Activity tab = phone();
		server.fileShare.route = FileShare.RELAY;
		File out = files("Relay", 400_000, 1_000);
		// The peer answers "id <id>", so substring(3) leaves the id.
		String id = ask("send " + out).substring(3);
		lookUp(tab, id + " "); // pasted with a trailing blank
		String[] got = received(tab).split("\\|");
		shows(R.string.FileDownloadDialog_FileTransSuccess, got[0]);
		sameFiles(out, got[1]);
		shows(R.string.FileDownloadDialog_FileTransSuccess, ask("sent"));
	}

	@Test
	public void resumeContinuesFromTheBytesAlreadyReceived() throws Exception {
		Activity tab = phone();
		server.fileShare.route = FileShare.RELAY;
		File out = files("Resume", 500_000, 20_000);
		String id = ask("send " + out).substring(3);
		File inbox = new File(((FlyingFileApplication) tab.getApplication()).getReceivedStorage(tab));
		inbox.mkdirs();
		// Each file is cut to a third of its length, for example 500000 bytes to 166666 and 20000
		// to 6666; sameFiles later shows the resume completed them.
		for (File f : out.listFiles()) // what a receive that was cut off left
			Files.write(new File(inbox, f.getName()).toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), (int) f.length() / 3));
		lookUp(tab, id);
		until("the question to resume", 10_000, () -> dialog(DialogTwoButton.class) != null);
		dialog(DialogTwoButton.class).findViewById(R.id.Button_Ok).performClick();
		String[] got = received(tab).split("\\|");
		shows(R.string.FileDownloadDialog_FileTransSuccess, got[0]);
		sameFiles(out, got[1]);
		shows(R.string.FileDownloadDialog_FileTransSuccess, ask("sent"));
	}

	@Test
	public void sendToAFavouriteDevicePickedInTheBottomSheet() throws Exception {
		env();
		server.fileShare.route = FileShare.RECEIVER_CONNECTS;
		// The first ask waits for "ready", which sets peerId; this call also turns the peer's push
		// delivery back on.
		ask("release"); // the other phone is up
		// Built with peerId, so picking this favourite targets the peer phone.
		SharedPreferenceUtil.addFavorite(RuntimeEnvironment.getApplication(), new BottomItem(BottomItem.DEVICE_TYPE_ANDROID, "Peer phone", "robolectric", peerId, null, false));
		File out = files("Favourite", 123_456, 7);
		Activity tab = phone();
		tab.findViewById(R.id.Button_FileIDTab_Send).performClick();
		View page = page(tab, FileIDUploadFragment.class);
		page.findViewById(R.id.btn_bottom_receive).performClick();
		idle();
		ListView devices = dialog(BottomSheet.class).findViewById(R.id.ListView_BottomSheet);
		// Picks the first row of the bottom sheet.
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		idle();
		assertEquals(tab.getString(R.string.bottom_default_reselect), ((TextView) page.findViewById(R.id.tv_bottom_receive)).getText().toString());
		String id = send(tab, out);
		assertEquals(tab.getString(R.string.fileid_dialog_target, "Peer phone"), text(transfer(), R.id.TextView_FileTransferTarget));
		// The peer answers a notified command with "<link>|<outcome>|<folder>".
		String[] got = ask("notified").split("\\|");
		assertEquals("flying://download?file_id=" + id, got[0]);
		shows(R.string.FileDownloadDialog_FileTransSuccess, got[1]);
		sameFiles(out, got[2]);
	}

	@Test
	public void senderCancelsAndTheOtherPhoneGetsTheAppsMessageForTheDeadId() throws Exception {
		Activity tab = phone();
		server.fileShare.route = FileShare.RELAY;
		String id = send(tab, files("Cancelled", 10));
		FileTransferDialog dialog = transfer();
		dialog.findViewById(R.id.Button_Cancel).performClick();
		assertFalse(dialog.isShowing());
		// The peer is asked only once the server has dropped the id, so its look-up cannot race
		// the cancel.
		until("the id dropped", 10_000, () -> dropped(id));
		assertEquals("message The file ID does not exist.", ask("receive " + id));
	}

	@Test
	public void receiverCancelsWhileWaitingAndTheSenderIsTold() throws Exception {
		Activity tab = phone();
		server.fileShare.route = FileShare.RELAY;
		assertEquals("hold", ask("hold")); // its pushes wait, so the download waits for the sender
		String id = ask("send " + files("Stopped", 50_000)).substring(3);
		lookUp(tab, id);
		until("the download window", 10_000, () -> transfer() != null && transfer().isDownload());
		FileTransferDialog dialog = transfer();
		dialog.findViewById(R.id.Button_Cancel).performClick();
		EditText typed = page(tab, FileIDDownloadFragment.class).findViewById(R.id.EditText_Token);
		until("the download's end", 10_000, () -> dialog.isFinish() && typed.length() == 0); // the app clears the tab at the end
		shows(R.string.FileDownloadDialog_FileTransCancel, text(dialog, R.id.TextView_CurrentFileName));
		until("the id dropped", 10_000, () -> dropped(id));
		assertEquals("release", ask("release"));
		// Once its pushes are delivered again, the peer's send window shows that the transfer
		// failed.
		shows(R.string.FileDownloadDialog_FileTransFail, ask("sent"));
		// The name comes from files(): "stopped" + index 0 + ".bin".
		assertFalse(new File(((FlyingFileApplication) tab.getApplication()).getReceivedStorage(tab), "stopped0.bin").exists());
	}

	@Test
	public void quotaIsReadAtSignInAndASendOverItIsRefused() throws Exception {
		env();
		server.addAccount("quota@example.com", "secret");
		// Reflection reaches the replacement's accounts map to set a quota of 100000 bytes; the
		// two 60000-byte files total 120000, which is over it.
		Object account = ((Map<?, ?>) field(server, "accounts").get(server)).get("quota@example.com");
		field(account, "capacity").setLong(account, 100_000);
		Activity tab = signIn(http, http, "quota@example.com", "secret");
		// The quota is read at sign-in and stored where getMaxStorage reads it.
		until("the quota read", 10_000, () -> SharedPreferenceUtil.getInstance().getMaxStorage(tab) == 100_000);
		tab.findViewById(R.id.Tab_Cloud).performClick();
		idle();
		pickAndSend(tab, files("Big", 60_000, 60_000));
		until("the app's message", 10_000, () -> dialog(DialogOneButton.class) != null);
		assertEquals("There is not enough storage for these files.", text(dialog(DialogOneButton.class), R.id.TextView_Contents));
		assertNull(transfer());
	}

	@Test
	public void filesSharedFromAnotherAppOpenTheSendPageAndGoOut() throws Exception {
		phone();
		server.fileShare.route = FileShare.RECEIVER_CONNECTS;
		File out = files("Shared", 33_333, 44_444);
		ArrayList<Uri> uris = new ArrayList<>();
		for (File f : out.listFiles()) uris.add(Uri.fromFile(f));
		// Opens the implicit share intent as Android would resolve it; the send then starts
		// without the user tapping Send.
		Activity tab = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		until("the file id", 10_000, () -> transfer() != null && text(transfer(), R.id.TextView_FileTransferFileID).length() > 0);
		assertTrue(tab.findViewById(R.id.Button_FileIDTab_Send).isSelected());
		String[] got = ask("receive " + text(transfer(), R.id.TextView_FileTransferFileID)).split("\\|");
		shows(R.string.FileDownloadDialog_FileTransSuccess, got[0]);
		sameFiles(out, got[1]);
	}

	static Field field(Object of, String name) throws Exception {
		// getDeclaredField only searches the object's own runtime class, not its superclasses.
		Field f = of.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
