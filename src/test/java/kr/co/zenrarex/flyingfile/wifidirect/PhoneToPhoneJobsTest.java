/*
 * Runs two copies of the app through Wi-Fi Direct and tethering jobs: this JVM is phone A under
 * Robolectric, and startPeer launches PhoneToPhonePeer in a child JVM as phone B, which dials back
 * to a loopback ServerSocket. Each step for B goes through b(), which accepts that connection on
 * first use, sends one line and asserts that the reply is neither missing nor an ERR line.
 * session, check and send make up the user's path from the peer list to a connected file explorer
 * to a finished transfer. endAll resets services, the tethering socket, A's screens and B's state
 * after every test. The peer process and its control socket are static because they outlive single
 * tests.
 */
package kr.co.zenrarex.flyingfile.wifidirect;

import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.activity.*;
import kr.co.zenrarex.flyingfile.component.service.wifidirect.WifiDirectServiceManager;
import kr.co.zenrarex.flyingfile.tethering.TetheringSocket;
import kr.co.zenrarex.util.SharedPreferenceUtil;

import static kr.co.zenrarex.flyingfile.wifidirect.PhoneToPhonePeer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone to phone from the start: this run is phone A, a second run of the app (PhoneToPhonePeer, its
 * own JVM) is phone B; the Wi-Fi Direct socket and the tethering socket go over loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {PhoneToPhonePeer.P2p.class, PhoneToPhonePeer.Wifi.class})
public class PhoneToPhoneJobsTest {
	// Phone B's process, started once per class; stopPeer waits for it to exit or kills it.
	static Process peer;
	// The loopback listener B connects to; its port reaches B as -Dpeer.port.
	static ServerSocket server;
	// Connection from B; null until the first b() call accepts it.
	static Socket control;
	static BufferedReader fromPeer;
	static PrintWriter toPeer;

	/** Starts phone B; it gets ready while this run starts up, and calls back on first use. */
	@BeforeClass
	public static void startPeer() throws Exception {
		// Port 0 lets the OS choose a free port, and the backlog is 1 since only phone B connects.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// IgnoreUnrecognizedVMOptions keeps the command working on a JVM without the next flag;
		// TieredStopAtLevel=1 limits JIT compiling to the first tier, which usually shortens
		// startup.
		cmd.addAll(Arrays.asList("-XX:+IgnoreUnrecognizedVMOptions", "-XX:TieredStopAtLevel=1"));
		cmd.add("-Dpeer.port=" + server.getLocalPort());
		// Robolectric settings and the local Maven repository path are passed on so B resolves the
		// same Android jars as this run.
		for (String p : System.getProperties().stringPropertyNames())
			if (p.startsWith("robolectric.") || p.equals("maven.repo.local")) cmd.add("-D" + p + "=" + System.getProperty(p));
		// Same classpath; JUnitCore runs PhoneToPhonePeer's one test, serve, under its Robolectric
		// runner.
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", PhoneToPhonePeer.class.getName()));
		File log = new File(System.getProperty("java.io.tmpdir"), "phone-b.log");
		System.out.println("phone B's log: " + log);
		// stderr is merged into stdout and both go to the log file, so B's output never fills an
		// unread pipe and stalls it.
		peer = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		// Closing the control socket makes B's read return -1, so serve returns and B's JVM exits;
		// if that takes over 10 seconds it is killed.
		server.close();
		if (control != null) control.close();
		if (!peer.waitFor(10, TimeUnit.SECONDS)) peer.destroyForcibly();
	}

	/** Phone B does one step; its answer. */
	static String b(String step) throws Exception {
		// Accepting here and not in startPeer lets B start its Robolectric environment while this
		// run starts its own; 180 seconds covers that startup, and 60 seconds bounds each later
		// reply.
		if (control == null) {
			server.setSoTimeout(180000);
			control = server.accept();
			control.setSoTimeout(60000);
			fromPeer = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
			toPeer = new PrintWriter(control.getOutputStream(), true);
		}
		toPeer.println(step);
		// One reply line per step; B turns newlines in a reply into spaces so this readLine gets
		// all of it.
		String reply = fromPeer.readLine();
		// null means B closed the connection; ERR carries B's exception, whose stack trace is in
		// B's log.
		assertFalse(step + ": " + reply, reply == null || reply.startsWith("ERR"));
		return reply;
	}

	@After
	public void endAll() throws Exception {
		// Order matters: A's services and tethering socket go first, then A's screens, and only
		// then does B end, which keeps its peer list, resets its duplication rule and empties its
		// received folder.
		WifiDirectServiceManager.getInstance().finishAllService(app());
		Socket tether = TetheringSocket.getInstance().getSocket();
		if (tether != null) tether.close();
		leave(null);
		b("end");
	}

	/** Both phones on their peer lists; A (group owner) and B connect; A's file explorer. */
	static WifiDirectFileExplorerActivity session() throws Exception {
		// No discovery or tap here: the group is reported formed with A as owner, so A runs the
		// server service and B, on "connect", the client.
		WifiDirectActivity list = openWifiDirect("Phone A", "02:00:00:00:00:0a");
		groupFormed(list, true);
		assertEquals("Phone A", b("connect"));
		WifiDirectFileExplorerActivity x = open(WifiDirectFileExplorerActivity.class);
		// B's name reaches A over the socket, not from the peer list, so it is polled.
		waitFor("B's name", () -> "Phone B".equals(WifiDirect.getStrOtherDeviceName()));
		return x;
	}

	/** Inbox tab (the received folder), then the check box of each named entry. */
	static void check(WifiDirectFileExplorerActivity x, String... names) throws Exception {
		TextView path = x.findViewById(R.id.TextView_Path);
		waitFor("the first tab loads", () -> path.getText().length() > 0);
		// The caption's parent holds the tab, and its first child takes the click.
		View inbox = find(x.getWindow().getDecorView(), x.getString(R.string.MtoM_Tab_Caption_Inbox));
		((ViewGroup) inbox.getParent()).getChildAt(0).performClick();
		// The path text equals the received folder's path only once the tab has switched.
		waitFor("the received folder shows", () -> received().getPath().contentEquals(path.getText()));
		RecyclerView rv = x.findViewById(R.id.recycle_upload);
		for (String name : names) {
			// One-element array so the lambda can store the row it found.
			View[] row = {null};
			waitFor(name + " listed", () -> {
				// Rows exist only after the RecyclerView lays them out, so the search reruns until
				// some child shows the name.
				for (int i = 0; i < rv.getChildCount() && row[0] == null; i++)
					if (find(rv.getChildAt(i), name) != null) row[0] = rv.getChildAt(i);
				return row[0] != null;
			});
			row[0].findViewById(R.id.ImageButton_FileCheck).performClick();
		}
	}

	/** Send; Ok to the resume question about the file named (if any); the finish toast. */
	static void send(WifiDirectFileExplorerActivity x, String resume, String done) throws Exception {
		x.findViewById(R.id.Button_Send).performClick();
		// ok() taps Ok and returns the dialog's text, which must name the file to resume.
		if (resume != null) assertTrue(ok().contains(resume));
		// The toast text, carrying the counts, is the only sign of success checked here.
		waitFor("the send finishes", () -> ShadowToast.showedToast(done));
	}

	@Test
	public void findNearbyPhonesAndConnect() throws Exception {
		WifiDirectActivity list = openWifiDirect("Phone A", "02:00:00:00:00:0a");
		assertEquals("Phone A", ((TextView) list.findViewById(R.id.TextView_MyDevice)).getText().toString());
		assertEquals("Phone B", b("name"));
		// The peer list is static in the P2p shadow, so it is reset first; the broadcast makes the
		// app call requestPeers, which answers with this list.
		P2p.peers.clear();
		P2p.peers.add(device("Phone B", "02:00:00:00:00:0b"));
		list.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		idle(200);
		ListView peers = list.findViewById(R.id.ListView_Available_Device);
		assertEquals(1, peers.getAdapter().getCount());
		View row = peers.getAdapter().getView(0, null, peers);
		assertNotNull(find(row, "Phone B"));
		assertNotNull(find(row, list.getString(R.string.MtoM_Available)));
		peers.performItemClick(row, 0, 0);
		// The P2p shadow keeps the address passed to connect, so this shows the tap invited B.
		assertEquals("02:00:00:00:00:0b", P2p.invited);
		groupFormed(list, true);
		assertEquals("B's explorer opens and knows A", "Phone A", b("connect"));
		WifiDirectFileExplorerActivity x = open(WifiDirectFileExplorerActivity.class);
		waitFor("A knows B", () -> "Phone B".equals(WifiDirect.getStrOtherDeviceName()));
		assertTrue(WifiDirectFileExplorerActivity.isRunning);
		assertTrue(WifiDirectSocket.getInstance().isConnecting());
	}

	@Test
	public void sendFilesAndAFolder() throws Exception {
		WifiDirectFileExplorerActivity x = session();
		// The files go into A's received folder, which check() opens, so this folder is both the
		// source and what B's copy is compared with.
		File mine = received();
		write(new File(mine, "a.txt"), content(1, 1000));
		write(new File(mine, "b.bin"), content(2, 200000));
		write(new File(mine, "docs/c.txt"), content(3, 77));
		write(new File(mine, "docs/sub/d.bin"), content(4, 70000));
		check(x, "a.txt", "b.bin", "docs");
		// 4 / 4 counts files, not rows: a.txt, b.bin and the two files under docs.
		String done = x.getString(R.string.FileDownloadDialog_FileTransSuccess) + " [ 4 / 4 ]";
		send(x, null, done);
		// B's ls gives its tree as path=size/crc plus its last toast and download progress; equal
		// listings mean each byte arrived and the folder layout was kept.
		assertEquals(list(mine) + " toast=" + done + " progress=100", b("ls"));
		// progress gives -2 while the dialog still shows, so 100 also proves it closed.
		assertEquals("A's progress dialog closes full", 100, progress(x.getString(R.string.file_sending)));
	}

	/** Encrypted: a file B has part of is resumed once A's user agrees; one B has whole is skipped under B's skip rule. */
	@Test
	public void filesTheOtherPhoneHasAlready() throws Exception {
		WifiDirectFileExplorerActivity x = session();
		// content with one seed yields the same bytes, so B's 100000-byte big.bin is the start of
		// A's 300000-byte one, while same.bin is identical on both.
		b("partial big.bin 7 100000");
		b("partial same.bin 8 50000");
		// The rule travels as JUMP's ordinal, which B stores as its duplication setting.
		b("rule " + kr.co.zenrarex.flyingfile.common.util.Config.EDuplication.JUMP.ordinal());
		SharedPreferenceUtil.getInstance().setCrypt(x, true);
		write(new File(received(), "big.bin"), content(7, 300000));
		write(new File(received(), "same.bin"), content(8, 50000));
		check(x, "big.bin", "same.bin");
		// 2 / 2 counted, with one of them skipped under JUMP.
		String done = x.getString(R.string.FileDownloadDialog_FileTransSuccess) + " [ 2 / 2 ] (" + x.getString(R.string.file_different_jump) + " 1)";
		send(x, "big.bin", done);
		assertEquals(list(received()) + " toast=" + done + " progress=100", b("ls"));
	}

	@Test
	public void endTheSessionFromEitherSide() throws Exception {
		WifiDirectFileExplorerActivity x = session();
		// A's close dialog names B.
		assertTrue(close(x).contains("Phone B"));
		assertEquals("closed=true", b("state"));
		// reap destroys stopped services and finished screens, so an empty list means A's socket
		// service was stopped.
		reap();
		assertTrue(services.isEmpty());
		// Both sides are reset before a second session, which B then closes; A must finish in
		// response.
		leave(null);
		b("end");
		x = session();
		b("close");
		waitFor("A closes too", x::isFinishing);
	}

	@Test
	public void tetheringScreen() throws Exception {
		// A plain Binder answers the billing bind, so the screen binds to something with no
		// billing behind it; the asserts below check how it copes.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), new Binder());
		ActivityController<TetheringTestActivity2> screen = Robolectric.buildActivity(TetheringTestActivity2.class, new Intent(app(), TetheringTestActivity2.class)).setup();
		TetheringTestActivity2 t = screen.get();
		idle(200);
		assertNull("billing unavailable: no items offered", ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ReflectionHelpers.getField(t, "appBillingService") instanceof IInAppBillingService.Unpaid);
		t.findViewById(R.id.Button_Billing).performClick();
		// Tapping the first offered item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull("unpaid: no purchase starts", shadowOf(t).getNextStartedActivityForResult());
		assertTrue(t.findViewById(R.id.adView) instanceof com.google.android.gms.ads.AdView);

		TextView hotspot = t.findViewById(R.id.Button_Enable);
		hotspot.performClick();
		assertEquals("기다려..", hotspot.getText().toString());
		// Calling onStarted on the callback the Wifi shadow kept plays the system's answer; its
		// SSID is what B's scan will find.
		Wifi.hotspot.onStarted(wifi().new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder().setSsid("FlyingFile-host").build()));
		assertEquals("테더링 해제", hotspot.getText().toString());

		t.findViewById(R.id.Button_Test).performClick();
		// B is told to join only once A's server socket exists.
		waitFor("the host listens", () -> TetheringSocket.getInstance().getSrvSocket() != null);
		// B returns its scan button's text, the SSID it listed and the toast with the host
		// address, joined by commas.
		assertEquals("검색중지,FlyingFile-host,host IP : 127.0.0.1", b("tether hello-from-B"));
		waitFor("the text shows here", () -> ShadowToast.showedToast("[onRecvToast] : hello-from-B"));

		hotspot.performClick();
		assertEquals("테더링 수행", hotspot.getText().toString());
		// The shadow's stopLocalOnlyHotspot clears the kept callback, so null shows the screen
		// stopped the hotspot.
		assertNull(Wifi.hotspot);
		screen.destroy();
		// After destroy, no registered receiver may still listen for hotspot state changes.
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
			assertFalse("hotspot states are no longer listened to", w.intentFilter.hasAction("android.net.wifi.WIFI_AP_STATE_CHANGED"));
	}
}
