/*
 * Drives the app under Robolectric from its start screen through sign-in to the tabs, with a
 * web-server replacement and an agent replacement running in this JVM. It then checks the commands
 * the agent sends to the phone (listing, pulling, pushing, thumbnails, file edits, storage, folder
 * and link changes) and the commands the phone sends after UI taps or system broadcasts. Every
 * test calls connect first, which fills the shared fields server, agent, service, start, tabs, ext
 * and recv. tearDown stops the service, clears the static binder, then stops agent and server.
 * Waits go through until, which advances the main looper and real time together, because the
 * service and the agent work on other threads.
 */
package kr.co.zenrarex.flyingfile.component.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import kr.co.zenrarex.flyingfile.AppStart;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.component.fragment.FileIDDownloadFragment;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import stubagent.Agent;
import stubserver.WebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs the PC starts (the agent replacement's typed commands, called through its public
 * methods) and the small phone-to-PC commands, each from the app's start: With PC, sign in, the
 * tabs connect directly to the agent replacement running in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = PcAgentCommandJobsTest.PeekingReceiver.class)
public class PcAgentCommandJobsTest {
	/**
	 * The one account the server is given; the agent and the login screen both use it, so phone
	 * and agent sign in as the same user.
	 */
	static final String EMAIL = "user@example.com", PASSWORD = "secret";
	WebServer server;
	Agent agent;
	/**
	 * Built by connect and fed the app's start intents by startRequestedService; null in tearDown
	 * when a test failed before that point.
	 */
	ServiceController<BackgroundService> service;
	Activity start, tabs;
	/**
	 * ext is the emulated external storage root, and recv is its FlyingFile folder, which the
	 * tests use as the phone's received-files folder.
	 */
	File ext, recv;

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			// Empties the running-service list that startRequestedService filled, so the app no
			// longer sees its service as running once it is destroyed.
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
			service.destroy();
			// The wait for BackgroundService.isRunning to clear is bounded at 20 seconds of real
			// time.
			long end = System.currentTimeMillis() + 20000; // a connect attempt under way ends first
			while (BackgroundService.isRunning && System.currentTimeMillis() < end) Thread.sleep(20);
			// Only reports: if the service still runs after the wait, the stacks of threads named
			// IntentService are printed, and the test does not fail.
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) // a service that did not end
				if (BackgroundService.isRunning && t.getKey().getName().startsWith("IntentService")) System.out.println(t.getKey() + Arrays.toString(t.getValue()));
		}
		// The binder is static and outlives this test instance; clearing it keeps the next test's
		// peekService from answering with a destroyed service.
		PeekingReceiver.running = null;
		// The null checks cover tests that failed before connect created the agent or the server.
		if (agent != null) agent.stop();
		if (server != null) server.stop();
	}

	/** BroadcastReceiver.peekService, which Robolectric lacks: the binder of the service the app started, as Android answers. */
	@Implements(BroadcastReceiver.class)
	public static class PeekingReceiver extends ShadowBroadcastReceiver {
		/**
		 * Null until startRequestedService starts the service, so peekService answers null, as
		 * Android does for a service that is not running.
		 */
		static IBinder running;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			return running;
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper and time run until the condition holds. */
	static void until(String what, BooleanSupplier condition) throws Exception {
		// The deadline is wall-clock time: 15 seconds, after which the test fails naming what it
		// waited for.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			// Moves the looper's clock 50 ms, running the tasks that fall due, then sleeps 20 ms
			// of real time so the service and agent threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// Once the condition holds, one more idle runs what the same step has already queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity the given one started, as Android would. */
	static Activity open(Activity from) throws Exception {
		// Peeks first so the wait does not consume the intent; getNextStartedActivity then removes
		// it, so the next call to open sees the following start.
		until("an activity started by " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// The intent must name its component explicitly; setup runs the create, start and resume
		// steps with the intent as the activity's own.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Plays Android for the app's BackgroundService: binds it, and starts and lists it when the app starts it. */
	void startRequestedService() {
		Intent i;
		// Drains the queue of started-service intents, so one call handles every start the app has
		// made since the last call.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			// Robolectric also lists each bindService intent here; the app's starts carry extras
			if (i.getExtras() == null || !BackgroundService.class.getName().equals(i.getComponent().getClassName())) continue;
			// Lists BackgroundService as a running service before starting it, matching what the
			// app would see on a device.
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), BackgroundService.class);
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
			// Delivers the app's own intent with flags 0 and start id 1, as Android would after
			// startService.
			service.withIntent(i).startCommand(0, 1);
			// From here on, receivers that peek at the service get the same binder the app bound
			// to.
			PeekingReceiver.running = phone().onBind(null);
		}
	}

	BackgroundService phone() {
		return service.get();
	}

	boolean linked() {
		// Both sides must agree; the null check comes first because the session information is
		// missing until the phone has one.
		return agent.isConnected() && phone().getSessionInformation() != null && phone().getSessionInformation().isConnect();
	}

	/** From the app's start: With PC, sign in, the tabs; returns when phone and agent are linked. */
	void connect() throws Exception {
		server = AppStart.startServer();
		server.addAccount(EMAIL, PASSWORD);
		// The server address is the one TestFlyingFileApplication pointed the app at; a fresh
		// temporary folder serves as the PC's folder.
		agent = new Agent(FlyingFileApplication.STRING_WEBSERVER_ADDRESS, EMAIL, PASSWORD, Files.createTempDirectory("pc").toFile(), 0);
		agent.setQuiet(true);
		agent.start();
		ext = Environment.getExternalStorageDirectory();
		recv = new File(ext, "FlyingFile");
		// 100000 blocks, 50000 free and 50000 available; with Robolectric's 4096-byte blocks this
		// is about 204.8 MB available, the figure pcAsksThePhoneStorage expects.
		ShadowStatFs.registerStats(ext, 100000, 50000, 50000); // the phone's storage, as Android reports it
		service = Robolectric.buildService(BackgroundService.class).create();
		// Registered before the app starts, so its bindService calls get this service's binder
		// instead of nothing.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BackgroundService.class), phone().onBind(null));
		start = AppStart.launch();
		start.findViewById(R.id.FrameLayout_Button_WithPC).performClick();
		Activity login = open(start);
		((EditText) login.findViewById(R.id.AutoCompleteTextView_Email)).setText(EMAIL);
		((EditText) login.findViewById(R.id.EditText_Password)).setText(PASSWORD);
		login.findViewById(R.id.Button_Login).performClick();
		// The login screen finishes once the server has accepted the account.
		until("sign-in", login::isFinishing);
		// Hands the login's result intent back to the start screen as the answer to the request
		// that opened the login.
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// Sign-in made the app start BackgroundService; the start only runs when this feeds it in.
		startRequestedService();
		tabs = open(start);
		// Only after the agent and the phone session both report the link do the tests send
		// commands.
		until("the link to the agent", this::linked);
	}

	static byte[] write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		// Seeding with the size makes the content depend on the size alone, so a file can be
		// rebuilt and compared by its size.
		new Random(size).nextBytes(b);
		Files.write(f.toPath(), b);
		return b;
	}

	static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	static String names(List<String> list) {
		List<String> out = new ArrayList<>();
		for (String line : list) out.add(line.substring(0, line.indexOf('|')).replaceAll(".*/", "") + "|" + line.split("\\|")[1]);
		Collections.sort(out);
		return out.toString();
	}

	/** The system's media index, which Robolectric lacks: the pictures given, for any query on it. */
	public static class MediaIndex extends ContentProvider {
		/**
		 * Static so the test can fill it before Robolectric creates the provider instance that
		 * answers queries.
		 */
		static final List<File> pictures = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Without a projection, the cursor carries four columns.
			String[] cols = projection != null ? projection : new String[]{"_id", "_data", "date_modified", "datetaken"};
			MatrixCursor c = new MatrixCursor(cols);
			// Any URI but the external images URI gets an empty cursor that still has the columns.
			if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) return c;
			for (int i = 0; i < pictures.size(); i++) {
				Object[] row = new Object[cols.length];
				for (int k = 0; k < cols.length; k++)
					row[k] = cols[k].equals("_id") ? i + 1 : cols[k].equals("_data") ? pictures.get(i).getAbsolutePath() : pictures.get(i).lastModified();
				c.addRow(row);
			}
			return c;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		// Uses the host JVM's ImageIO, not Android, to write a 400 x 300 all-black JPEG that
		// Android decoders on the phone side can read.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	// ---- what the PC starts ----

	@Test
	public void pcListsPhoneFilesByType() throws Exception {
		connect();
		write(new File(recv, "a.txt"), 5);
		write(new File(recv, "sub/b.bin"), 300000);
		File pic = picture(new File(ext, "DCIM/p.jpg"));
		MediaIndex.pictures.clear();
		MediaIndex.pictures.add(pic);
		// Registers the provider under MediaStore.AUTHORITY, so the app's content queries for
		// pictures reach MediaIndex.
		Robolectric.buildContentProvider(MediaIndex.class).create(MediaStore.AUTHORITY);
		// The received list reaches into subfolders: b.bin shows up by name, and sub itself is not
		// listed.
		assertEquals("[a.txt|5, b.bin|300000]", names(agent.list(Agent.LIST_RECEIVED, null)));
		assertEquals("[p.jpg|" + pic.length() + "]", names(agent.list(Agent.LIST_PICTURE, null)));
		write(new File(ext, "Docs/r.pdf"), 7);
		assertTrue(names(agent.list(Agent.LIST_DOCUMENT, null)).contains("r.pdf|7"));
		// Created just now, the file falls inside that window.
		assertTrue(names(agent.list(Agent.LIST_RECENT, null)).contains("r.pdf|7")); // made today: within the last 7 days
		List<String> folder = agent.list(Agent.LIST_EXPLORER, recv.getAbsolutePath());
		// The explorer lists one level only: the folder sub appears with size 0, and b.bin inside
		// it does not.
		assertEquals("[a.txt|5, sub|0]", names(folder));
		assertTrue(folder.toString(), folder.toString().contains("sub|0|Folder|"));
	}

	@Test
	public void pcPullsPhoneFilesAndFolders() throws Exception {
		connect();
		byte[] a = write(new File(recv, "a.txt"), 5);
		byte[] b = write(new File(recv, "sub/b.bin"), 600000);
		byte[] c = write(new File(recv, "sub/deep/c.bin"), 1000);
		// pull returns one entry per file: a.txt gives 1, while sub gives 2 (b.bin and
		// deep/c.bin), with no entry for the folders.
		assertEquals(1, agent.pull("a.txt").size());
		assertEquals(2, agent.pull("sub").size());
		File pc = agent.getReceiveDir();
		// The PC side rebuilds the phone's folder structure below its receive folder.
		assertArrayEquals(a, read(new File(pc, "a.txt")));
		assertArrayEquals(b, read(new File(pc, "sub/b.bin")));
		assertArrayEquals(c, read(new File(pc, "sub/deep/c.bin")));
	}

	/** The names in the File ID tab's list of received files. */
	List<String> received() {
		List<String> names = new ArrayList<>();
		// Walks the tabs' fragments and their child pages; pages without a view are skipped
		// because their list does not exist yet.
		for (Fragment f : ((FragmentActivity) tabs).getSupportFragmentManager().getFragments())
			for (Fragment page : f.getChildFragmentManager().getFragments())
				if (page instanceof FileIDDownloadFragment && page.getView() != null)
					for (FileItem item : ((BaseFileAdapter) ((RecyclerView) page.getView().findViewById(R.id.recycle_upload)).getAdapter()).getAll())
						names.add(item.getName());
		return names;
	}

	@Test
	public void pcPushesFilesAndFoldersToThePhoneEncrypted() throws Exception {
		connect();
		tabs.findViewById(R.id.Tab_Cloud).performClick();
		// Runs the tab change on the looper so the File ID page and its list exist before the PC
		// pushes.
		shadowOf(Looper.getMainLooper()).idle();
		agent.setCrypt(true);
		byte[] x = write(new File(agent.getFolder(), "x.bin"), 600000);
		byte[] y = write(new File(agent.getFolder(), "d/y.bin"), 70000);
		byte[] z = write(new File(agent.getFolder(), "d/e/z.txt"), 10);
		// push counts files: x.bin is 1, and d gives 2 for y.bin and e/z.txt.
		assertEquals(1, agent.push("x.bin"));
		assertEquals(2, agent.push("d"));
		// The phone writes asynchronously, so the wait polls until each file reaches its full
		// length before comparing bytes.
		until("the files on the phone", () -> new File(recv, "x.bin").length() == 600000 && new File(recv, "d/y.bin").length() == 70000 && new File(recv, "d/e/z.txt").length() == 10);
		assertArrayEquals(x, read(new File(recv, "x.bin")));
		assertArrayEquals(y, read(new File(recv, "d/y.bin")));
		assertArrayEquals(z, read(new File(recv, "d/e/z.txt")));
		// The received list shows a pushed folder as one entry named d, not its files.
		until("the received list shows what the PC sent", () -> received().containsAll(Arrays.asList("x.bin", "d")));
	}

	@Test
	public void pcGetsThumbnailsOfPhonePictures() throws Exception {
		connect();
		File pic = picture(new File(recv, "p.jpg"));
		write(new File(recv, "a.txt"), 5);
		// Asks for a picture and a text file together; only the picture comes back, so the map has
		// one key.
		Map<String, byte[]> thumbs = agent.thumbnails(Arrays.asList(pic.getAbsolutePath(), "a.txt"));
		assertEquals(Collections.singleton(pic.getAbsolutePath()), thumbs.keySet());
		byte[] jpeg = thumbs.get(pic.getAbsolutePath());
		Bitmap t = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(150, t.getWidth()); // 400 x 300 sampled down by 2, cropped square
		assertEquals(150, t.getHeight());
		// a request with a file that has no thumbnail leaves the session open for the next request
		File pic2 = picture(new File(recv, "q.jpg"));
		// Two requests in one session: the first mixes a file without a thumbnail with a picture,
		// and the second must still be answered.
		assertEquals(new HashSet<>(Arrays.asList(pic.getAbsolutePath(), pic2.getAbsolutePath())), agent.thumbnailRequests(Arrays.asList(
				Arrays.asList("a.txt", pic.getAbsolutePath()), Collections.singletonList(pic2.getAbsolutePath()))).keySet());
	}

	@Test
	public void pcCreatesRenamesAndDeletesOnThePhone() throws Exception {
		connect();
		// mkdir answers 1 when it creates the folder and 2 when the folder already exists.
		assertEquals(1, agent.mkdir("new"));
		assertTrue(new File(recv, "new").isDirectory());
		assertEquals(2, agent.mkdir("new")); // there already
		byte[] a = write(new File(recv, "a.txt"), 50);
		assertEquals(1, agent.rename("a.txt", "b.txt"));
		assertFalse(new File(recv, "a.txt").exists());
		assertArrayEquals(a, read(new File(recv, "b.txt")));
		write(new File(recv, "sub/c.bin"), 100);
		// the phone deletes a folder only once it is empty: alone, it is refused (flag 0, index 0)
		Agent.DeleteResult r = agent.delete(Arrays.asList("sub"));
		assertEquals(0, r.flag);
		assertEquals(Collections.singletonList(0), r.failed);
		assertTrue(new File(recv, "sub/c.bin").exists());
		// so the PC lists a folder's files first
		r = agent.delete(Arrays.asList("b.txt", "sub/c.bin", "sub", "new"));
		// Flag 1 with files listed before their folder: b.txt, sub/c.bin, then sub, then the empty
		// folder new, which leaves recv empty.
		assertEquals(r.toString(), 1, r.flag);
		assertEquals("[]", Arrays.toString(recv.list()));
	}

	@Test
	public void pcAsksThePhoneStorage() throws Exception {
		connect();
		// no SD card: code 1 with the internal free bytes only
		assertArrayEquals(new long[]{1, 50000L * 4096, -1}, agent.storage());
	}

	@Test
	public void pcChangesItsReceivedFolder() throws Exception {
		connect();
		// The agent takes a forward-slash path; the phone stores it with a backslash, and the
		// agent creates the folder below its own folder.
		assertTrue(agent.setReceivedPath("C:/inbox"));
		until("the new PC folder", () -> "C:\\inbox".equals(phone().getSessionInformation().getReceivedPath()));
		assertTrue(new File(agent.getFolder(), "inbox").isDirectory());
	}

	@Test
	public void agentExitAndLogoutDropTheLinkUntilItReturns() throws Exception {
		connect();
		// After an exit or a logout, register brings the agent back, and the phone must link again
		// without a new sign-in.
		assertTrue("the phone answers 13 with 14", agent.exit());
		until("the phone drops the link", () -> !phone().getSessionInformation().isConnect());
		agent.register();
		until("the phone links again", this::linked);
		assertTrue("the phone answers 15 with 16", agent.logout());
		until("the phone drops the link", () -> !phone().getSessionInformation().isConnect());
		agent.register();
		until("the phone links again", this::linked);
	}

	// ---- the small commands the phone starts ----

	Dialog latestDialog() throws Exception {
		// Waits for a dialog that is actually showing, not just the last one created.
		until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Draws the screen frame by frame for a second, as Android does while the drawer slides. */
	static void frames(Activity a) {
		// The decor view must already have been laid out, since the bitmap is created at its width
		// and height.
		View root = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 steps of 16 ms advance the looper by about a second, drawing every step so
		// drawing-driven animation moves on.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	/** Side menu item at position (notice, recommend, shut down the PC, settings, help). */
	void sideMenu(int position) {
		// Opens the drawer and lets it slide fully before clicking a row, then lets it slide shut.
		tabs.findViewById(R.id.ImageButton_Conf).performClick();
		frames(tabs);
		shadowOf((ListView) tabs.findViewById(R.id.ListView_SideList)).performItemClick(position);
		frames(tabs);
	}

	@Test
	public void shutDownThePcFromTheSideMenu() throws Exception {
		connect();
		// Position 2 is the PC shutdown row in the order given above.
		sideMenu(2);
		latestDialog().findViewById(R.id.Button_Ok).performClick();
		until("the PC shutdown", agent::isShutdownRequested);
	}

	@Test
	public void wifiOnlySettingReachesThePc() throws Exception {
		connect();
		// Reads the PC's value first, so the test passes whichever way the setting starts.
		boolean before = agent.isWifiOnly();
		sideMenu(3);
		Activity conf = open(tabs);
		conf.findViewById(R.id.LinearLayout_MobileNetworkFileTransfer).performClick();
		// Waits for exactly one command counted under 43 and a flipped value on the PC; the
		// phone's stored preference must then match it.
		until("the Wi-Fi-only setting on the PC", () -> agent.count(43) == 1 && agent.isWifiOnly() != before);
		assertEquals(agent.isWifiOnly(), kr.co.zenrarex.util.SharedPreferenceUtil.getInstance().getFileTransferInWifi(app()));
	}

	@Test
	public void receivedFolderChangeReachesThePc() throws Exception {
		connect();
		File inbox = new File(recv, "inbox");
		inbox.mkdirs();
		sideMenu(3);
		Activity conf = open(tabs);
		conf.findViewById(R.id.FrameLayout_ChangeFolder).performClick();
		Dialog folders = latestDialog();
		ListView list = folders.findViewById(R.id.ListView_Folder);
		// The folder dialog fills its list asynchronously.
		until("the folder list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals("inbox")) shadowOf(list).performItemClick(i);
		folders.findViewById(R.id.Button_Ok).performClick();
		// The agent must then report the phone's received path as the chosen inbox folder.
		until("the new folder on the PC", () -> inbox.getAbsolutePath().equals(agent.getPhoneReceivedPath()));
	}

	/** The system hands a broadcast to each receiver the manifest declares for it. */
	public static void broadcast(Intent intent) throws Exception {
		// Uses the manifest's declared receivers and fails if none match the intent.
		List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
		assertFalse(receivers.isEmpty());
		// Each receiver is created by reflection (it needs a public no-argument constructor) and
		// called on the test thread with the application context.
		for (ResolveInfo ri : receivers) ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app(), intent);
	}

	@Test
	public void sdCardMountAndUnmountReachThePc() throws Exception {
		connect();
		String card = "/storage/1A2B-3C4D";
		broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + card)));
		until("the mount notice", agent::isPhoneMounted);
		// the received folder had been set on the card; taking the card out moves it back to the default
		FlyingFileApplication fly = (FlyingFileApplication) app();
		// Puts the received folder on the card before it goes away.
		fly.setReceivedStorage(app(), card + "/FlyingFile");
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file://" + card)));
		until("the unmount notice", () -> !agent.isPhoneMounted());
		// After the unmount, the agent must see the phone's received path back at recv.
		until("the default folder on the PC", () -> recv.getAbsolutePath().equals(agent.getPhoneReceivedPath()));
	}

	@Test
	public void logoutTellsThePc() throws Exception {
		connect();
		tabs.findViewById(R.id.ImageButton_Exit).performClick();
		ListView choices = latestDialog().findViewById(R.id.ListView_DialogList);
		// The dialog shows two choices, and the first one logs out.
		until("the choices", () -> choices.getChildCount() == 2);
		choices.getChildAt(0).performClick(); // log out
		// The PC must count one command under 60 and drop its connection.
		until("the logout on the PC", () -> agent.count(60) == 1 && !agent.isConnected());
		// Then the app stops BackgroundService itself.
		until("the service stopped", () -> shadowOf(app()).getNextStoppedService() != null);
	}
}
