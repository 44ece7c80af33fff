/*
 * Runs phone B for PhoneToPhoneJobsTest and holds the helpers both runs share. serve opens B's
 * peer list, connects to the port in peer.port and reads step lines byte by byte, passing each to
 * run and writing back one reply line, or ERR with the exception. The P2p and Wifi shadows answer
 * Wi-Fi Direct and hotspot calls as the system would, posting listener callbacks to the main
 * looper. Robolectric does not run started activities or services by itself, so open, groupFormed,
 * reap and leave build and destroy them, keeping their controllers in the static screens and
 * services lists. idle and waitFor keep the main looper moving while the app's socket threads
 * work.
 */
package kr.co.zenrarex.flyingfile.wifidirect;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.*;
import android.net.wifi.*;
import android.net.wifi.p2p.*;
import android.net.wifi.p2p.WifiP2pManager.*;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import kr.co.zenrarex.flyingfile.AppStart;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.component.activity.*;
import kr.co.zenrarex.flyingfile.component.service.SocketClientService;
import kr.co.zenrarex.flyingfile.component.service.SocketServerService;
import kr.co.zenrarex.flyingfile.tethering.TetheringSocket;
import kr.co.zenrarex.util.SharedPreferenceUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * Phone B of PhoneToPhoneJobsTest: a second run of the app in its own JVM (JUnitCore; not a *Test),
 * doing the steps sent to it line by line on a loopback control connection (-Dpeer.port). Also what
 * both runs share: the system's side of Wi-Fi Direct and Wi-Fi (shadows for the calls Robolectric's
 * lack, broadcasts as the system sends them) and the user's steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {PhoneToPhonePeer.P2p.class, PhoneToPhonePeer.Wifi.class})
public class PhoneToPhonePeer {

	/** Wi-Fi Direct as the system answers: discovery starts and stops, the peers are those found. */
	@Implements(WifiP2pManager.class)
	public static class P2p extends ShadowWifiP2pManager {
		/**
		 * Static, so a test fills it before broadcasting WIFI_P2P_PEERS_CHANGED_ACTION;
		 * requestPeers hands out a copy.
		 */
		public static final List<WifiP2pDevice> peers = new ArrayList<>();
		/**
		 * Device address from the last connect call.
		 */
		public static String invited;

		@Implementation protected void discoverPeers(Channel c, ActionListener l) { done(l); }
		@Implementation protected void stopPeerDiscovery(Channel c, ActionListener l) { done(l); }
		@Implementation protected void connect(Channel c, WifiP2pConfig config, ActionListener l) {
			invited = config.deviceAddress;
			done(l);
		}
		@Implementation protected void cancelConnect(Channel c, ActionListener l) { done(l); }
		@Implementation protected void requestPeers(Channel c, PeerListListener l) {
			WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
			// Answered later on the main looper, not inside the call, as the system does.
			post(() -> l.onPeersAvailable(list));
		}
		/**
		 * A null listener is allowed; success is posted for the same reason as above.
		 */
		static void done(ActionListener l) { if (l != null) post(l::onSuccess); }
	}

	/** The local-only hotspot: the system's callback is kept, so a run answers as the system does. */
	@Implements(WifiManager.class)
	public static class Wifi extends ShadowWifiManager {
		/**
		 * Callback from the last start, null after stop; a test calls it to report the hotspot
		 * started.
		 */
		public static WifiManager.LocalOnlyHotspotCallback hotspot;
		@Implementation protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback cb, Handler h) { hotspot = cb; }
		@Implementation protected void stopLocalOnlyHotspot() { hotspot = null; }
	}

	// Controllers of the activities and services built here; they live until reap or leave
	// destroys them.
	static final List<ActivityController<?>> screens = new ArrayList<>();
	static final List<ServiceController<?>> services = new ArrayList<>();

	static Application app() { return RuntimeEnvironment.getApplication(); }
	static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
	static WifiManager wifi() { return (WifiManager) app().getSystemService(Context.WIFI_SERVICE); }

	/** Lets the main looper (and its clock) run while background threads work, for about ms. */
	static void idle(long ms) throws InterruptedException {
		// Each pass sleeps 20 ms of real time and moves the looper clock 50 ms, so looper time
		// runs ahead: idle(200) makes about 10 passes and about 500 ms of looper time, letting
		// delayed posts run.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Checks the condition, then idles about 50 ms between checks; after 30 seconds of real
		// time it fails naming what was awaited.
		for (long end = System.currentTimeMillis() + 30000; !done.call(); idle(50))
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
	}

	/** Builds, as Android would, the next started activity of this class (others started meanwhile are dropped). */
	static <T extends Activity> T open(Class<T> cls) throws Exception {
		Intent[] next = {null};
		waitFor(cls.getSimpleName() + " opens", () -> {
			// Drains the started-activity queue, so intents for other classes are consumed and
			// lost; callers must open screens in the order the app starts them.
			for (Intent i; next[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
			return next[0] != null;
		});
		// setup takes the activity to resumed and visible; the idle after it lets posted work and
		// socket threads settle.
		ActivityController<T> c = Robolectric.buildActivity(cls, next[0]).setup();
		screens.add(c);
		idle(300);
		return c.get();
	}

	/** As Android does: finished screens are destroyed, stopped services destroyed. */
	static void reap() {
		// Each stopped-service intent destroys the controller of the same class; a copy of the
		// list is iterated so it can be removed from.
		for (Intent s; (s = shadowOf(app()).getNextStoppedService()) != null; )
			for (ServiceController<?> c : new ArrayList<>(services))
				if (c.get().getClass().getName().equals(s.getComponent().getClassName())) { services.remove(c); c.destroy(); }
		for (ActivityController<?> c : new ArrayList<>(screens))
			if (c.get().isFinishing()) { screens.remove(c); c.pause().stop().destroy(); }
	}

	/** The user leaves the screens (all but keep): they finish and are destroyed, the services with them. */
	static void leave(Activity keep) throws Exception {
		// Finishing first lets the app react, stopping services say, during the idle; reap then
		// destroys what stopped or finished.
		for (ActivityController<?> c : screens)
			if (c.get() != keep && !c.get().isFinishing()) c.get().finish();
		idle(300);
		reap();
		// What is left, other than keep, is destroyed anyway; destroy returns the controller
		// itself, never null, so removeIf drops each one.
		screens.removeIf(c -> c.get() != keep && c.pause().stop().destroy() != null);
		// Every service left is destroyed, stopped or not.
		services.removeIf(c -> c.destroy() != null);
	}

	static WifiP2pDevice device(String name, String address) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceName = name;
		d.deviceAddress = address;
		d.status = WifiP2pDevice.AVAILABLE;
		return d;
	}

	/** Start screen -> "With Android" -> the peer list; the system reports this phone's P2P name. */
	static WifiDirectActivity openWifiDirect(String name, String address) throws Exception {
		// Wi-Fi Direct is declared present and GPS set as an allowed location provider before the
		// start screen opens.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
		AppStart.launch().findViewById(R.id.FrameLayout_Button_WithAndroid).performClick();
		// The start screen leads to StartActivity, then the peer list; they are opened in that
		// order since open drops other intents.
		open(StartActivity.class);
		WifiDirectActivity w = open(WifiDirectActivity.class);
		w.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(name, address)));
		idle(300);
		return w;
	}

	static NetworkInfo connected(int type) {
		// A connected NetworkInfo of the given type, as connection broadcasts carry it.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/** The group is formed: the system reports it and its info; Android runs the socket service the app starts. */
	static void groupFormed(WifiDirectActivity w, boolean owner) throws Exception {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = owner;
		// Loopback as the owner address, so B's client reaches A's server on the same machine.
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		// The info is kept on the shadow for connection-info requests and also sent in the
		// broadcast.
		shadowOf((WifiP2pManager) w.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(WifiDirect.getP2pChannel(), info);
		w.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected(ConnectivityManager.TYPE_WIFI_P2P))
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
		// The owner runs the server side, the other phone the client.
		Class<? extends Service> cls = owner ? SocketServerService.class : SocketClientService.class;
		Intent[] svc = {null};
		waitFor("socket service starts", () -> {
			for (Intent i; svc[0] == null && (i = shadowOf(app()).getNextStartedService()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) svc[0] = i;
			return svc[0] != null;
		});
		// startCommand(0, 1) means no flags and start id 1.
		services.add(Robolectric.buildService(cls, svc[0]).create().startCommand(0, 1));
	}

	static View find(View v, String text) {
		// Depth-first search for the first TextView whose text equals the given text exactly; null
		// if none.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** Taps the Ok button of the dialog showing now. */
	static String ok() throws Exception {
		// Waits for a showing DialogTwoButton; its text is read before tapping Ok.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogTwoButton && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		String text = ((TextView) d.findViewById(R.id.TextView_Contents)).getText().toString();
		d.findViewById(R.id.Button_Ok).performClick();
		idle(100);
		return text;
	}

	/** The explorer's Close button and Ok; returns the dialog's text. */
	static String close(WifiDirectFileExplorerActivity x) throws Exception {
		x.findViewById(R.id.Button_Close).performClick();
		String text = ok();
		waitFor("the explorer closes", x::isFinishing);
		return text;
	}

	/** Progress of the last progress dialog shown with this title, -1 if none. */
	static int progress(String title) {
		// Later dialogs with the title replace earlier results, so the last one wins; one still
		// showing gives -2, so only a closed dialog reports its progress.
		int p = -1;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				p = d.isShowing() ? -2 : ((ProgressDialog) d).getProgress();
		return p;
	}

	static File received() { return new File(((FlyingFileApplication) app()).getReceivedStorage(app())); }

	static byte[] content(int seed, int len) {
		// One seed gives the same bytes each time, and a shorter array is the start of a longer
		// one made from that seed; partial files use this.
		byte[] b = new byte[len];
		new Random(seed).nextBytes(b);
		return b;
	}

	static void write(File f, byte[] b) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	/** Every file under dir as "path=size/crc", sorted. */
	static String list(File dir) throws Exception {
		// TreeMap sorts by relative path, so both phones produce strings that compare equal for
		// equal trees.
		TreeMap<String, String> m = new TreeMap<>();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				CRC32 crc = new CRC32();
				crc.update(Files.readAllBytes(p));
				// Entries look like a.txt=1000/ followed by the CRC32 in hex.
				m.put(dir.toPath().relativize(p).toString(), Files.size(p) + "/" + Long.toHexString(crc.getValue()));
			}
		}
		return m.toString();
	}

	/** Tethering screen, client side: a scan finds the host's hotspot, joining it, CONNECT TO HOST, the text sent. */
	static String tetherClient(String text) throws Exception {
		TetheringTestActivity2 t = Robolectric.buildActivity(TetheringTestActivity2.class, new Intent(app(), TetheringTestActivity2.class)).setup().get();
		ScanResult ap = new ScanResult();
		ap.SSID = "FlyingFile-host";
		// Scan results are set before the scan button is tapped; the SCAN_RESULTS broadcast then
		// makes the screen list them in a dialog.
		shadowOf(wifi()).setScanResults(Collections.singletonList(ap));
		t.findViewById(R.id.Button_State).performClick();
		// The button's text right after the tap, the first of the three values returned.
		String scanning = ((TextView) t.findViewById(R.id.Button_State)).getText().toString();
		t.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle(200);
		AlertDialog aps = ShadowAlertDialog.getLatestAlertDialog();
		String shown = String.valueOf(aps.getListView().getAdapter().getItem(0));
		shadowOf(aps).clickOnItem(0);
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID(ap.SSID);
		shadowOf(joined).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf(wifi()).setConnectionInfo(joined);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		// The DHCP info is set before the network-state broadcast; the toast that broadcast leads
		// to is read next as the host value.
		shadowOf(wifi()).setDhcpInfo(dhcp);
		t.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected(ConnectivityManager.TYPE_WIFI)));
		idle(200);
		String host = ShadowToast.getTextOfLatestToast();
		t.findViewById(R.id.Button_Test2).performClick();
		// Test2 connects to the host; the text is typed and sent only once the socket is up.
		waitFor("connected to the host", () -> TetheringSocket.getInstance().isConnected());
		((EditText) t.findViewById(R.id.EditText_Data)).setText(text);
		t.findViewById(R.id.Button_Send).performClick();
		idle(300);
		return scanning + "," + shown + "," + host;
	}

	// Set by serve and by connect; later steps act on them.
	static WifiDirectActivity peerList;
	static WifiDirectFileExplorerActivity explorer;

	static String run(String[] w) throws Exception {
		// Each step is one line split on spaces; the first word picks the action.
		switch (w[0]) {
			case "name":
				return ((TextView) peerList.findViewById(R.id.TextView_MyDevice)).getText().toString();
			case "connect":
				groupFormed(peerList, false);
				explorer = open(WifiDirectFileExplorerActivity.class);
				// Polls until A's name arrives over the socket.
				waitFor("the other name", () -> WifiDirect.getStrOtherDeviceName() != null);
				return WifiDirect.getStrOtherDeviceName();
			case "partial":
				write(new File(received(), w[1]), content(Integer.parseInt(w[2]), Integer.parseInt(w[3])));
				return "ok";
			case "rule":
				SharedPreferenceUtil.getInstance().setDuplication(app(), Integer.parseInt(w[1]));
				return "ok";
			case "ls":
				idle(300);
				return list(received()) + " toast=" + ShadowToast.getTextOfLatestToast() + " progress=" + progress(app().getString(R.string.Dialog_FileDownloading));
			case "state":
				idle(300);
				return "closed=" + explorer.isFinishing();
			case "close":
				return close(explorer);
			case "end":
				// Keeps the peer list open for the next connect, restores duplication rule 0 and
				// deletes the received folder in reverse path order, so children go before their
				// parent directories.
				leave(peerList);
				SharedPreferenceUtil.getInstance().setDuplication(app(), 0);
				if (received().exists()) try (Stream<Path> old = Files.walk(received().toPath())) {
					old.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
				}
				return "ok";
			case "tether":
				return tetherClient(w[1]);
			default:
				// An unknown step comes back to A as ERR.
				throw new IllegalArgumentException(w[0]);
		}
	}

	@Test
	public void serve() throws Exception {
		// The peer list opens before connecting, so A's first b() call waits through B's startup.
		peerList = openWifiDirect("Phone B", "02:00:00:00:00:0b");
		try (Socket ctl = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("peer.port"))) {
			// A short read timeout lets the main looper advance between bytes, so B's app keeps
			// working while it waits for a step.
			ctl.setSoTimeout(50);
			InputStream in = ctl.getInputStream();
			PrintWriter out = new PrintWriter(ctl.getOutputStream(), true);
			StringBuilder line = new StringBuilder();
			for (int c; ; ) {
				try {
					// -1 means A closed the control socket; returning ends the test and B's JVM.
					if ((c = in.read()) < 0) return;
				} catch (SocketTimeoutException e) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					continue;
				}
				if (c != '\n') {
					// Each byte becomes one char, so only single-byte characters come through as
					// sent.
					line.append((char) c);
					continue;
				}
				try {
					// Newlines in a reply become spaces so A reads it as one line.
					out.println(run(line.toString().split(" ")).replace('\n', ' '));
				} catch (Throwable t) {
					t.printStackTrace();
					// Any failure, assertion errors included, goes back as ERR without ending the
					// loop, so A fails that step while B keeps serving.
					out.println("ERR " + t);
				}
				line.setLength(0);
			}
		}
	}
}
