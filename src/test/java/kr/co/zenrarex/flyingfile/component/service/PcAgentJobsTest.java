/*
 * Runs the transfers the phone starts, end to end under Robolectric. setUp starts a fresh
 * web-server replacement with one account and an agent replacement serving a temporary PC folder;
 * each test then signs in through the app's own screens (signIn or connected) before acting on the
 * tabs. Downloads go from the agent's folder to the phone's received-files folder and sends go the
 * other way, checked by bytes, duplicate rules, resumed cut downloads, cancel, version checks and
 * folder browsing. Views are found by walking view trees and RecyclerView rows, which row measures
 * and lays out by hand. tearDown stops the service and waits for its worker, resets statics the
 * app keeps, stops agent and server, and deletes the PC folder.
 */
package kr.co.zenrarex.flyingfile.component.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import kr.co.zenrarex.flyingfile.AppStart;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import stubagent.Agent;
import stubserver.WebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone-started PC jobs, from the app's start, against the agent and web-server replacements. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PcAgentJobsTest {
	static final String EMAIL = "pc@example.com", PASSWORD = "secret1";
	WebServer server;
	Agent agent;
	File pc;
	ServiceController<BackgroundService> service;
	Activity tabs;

	@Before
	public void setUp() throws Exception {
		BackgroundService.isRunning = false; // a static that a new process starts without
		server = AppStart.startServer();
		server.addAccount(EMAIL, PASSWORD);
		// A new folder for every test, deleted in tearDown, so no test sees another test's PC
		// files.
		pc = Files.createTempDirectory("pc").toFile();
		agent = new Agent(FlyingFileApplication.STRING_WEBSERVER_ADDRESS, EMAIL, PASSWORD, pc, 0);
		agent.start();
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) { // the service stops as Android would stop it; its worker ends before the next test
			shadowOf(android.os.Looper.getMainLooper()).idle(); // what the jobs posted, before the service goes
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
			service.destroy();
			// Fails the test if the service's worker has not ended within 10 seconds.
			assertTrue(until(() -> !BackgroundService.isRunning, 10000));
		}
		FileProgressDialog.instance = null; // statics that a new process starts without
		kr.co.zenrarex.flyingfile.common.dialog.WifiChangeDialog.instance = null;
		kr.co.zenrarex.flyingfile.common.dialog.WifiChangeDialog.isAutoSending = false;
		agent.stop();
		server.stop();
		try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(pc.toPath())) {
			// Reverse order puts every path after its children, so files are deleted before their
			// folders; File.delete does not remove a folder that still has entries.
			all.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Start -> With PC -> sign in -> the tabs; the BackgroundService runs as Android would run it. */
	Activity signIn() throws Exception {
		// the phone's storage, as a device reports it: 4 GB, half free
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// The service is built before the start screen so that binding to it works from the first
		// activity.
		service = Robolectric.buildService(BackgroundService.class).create();
		ComponentName cn = new ComponentName(app(), BackgroundService.class);
		// Any bindService for BackgroundService gets this instance's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(cn, service.get().getBinder());
		Activity start = AppStart.launch();
		start.findViewById(R.id.FrameLayout_Button_WithPC).performClick();
		// The login screen is opened for a result, so the wait watches the for-result queue.
		assertTrue(until(() -> shadowOf(start).peekNextStartedActivityForResult() != null, 5000));
		Intent toLogin = shadowOf(start).getNextStartedActivityForResult().intent;
		Activity login = Robolectric.buildActivity(Class.forName(toLogin.getComponent().getClassName()).asSubclass(Activity.class), toLogin).setup().get();
		((EditText) login.findViewById(R.id.AutoCompleteTextView_Email)).setText(EMAIL);
		((EditText) login.findViewById(R.id.EditText_Password)).setText(PASSWORD);
		login.findViewById(R.id.Button_Login).performClick();
		// A one-element array, because the lambda below cannot assign a local variable.
		Intent[] started = {null};
		assertTrue("the login starts the service", until(() -> {
			// Drains the queue and keeps the last intent that carries an email extra; other
			// started intents, such as bind intents, are passed over.
			for (Intent x; (x = shadowOf(app()).getNextStartedService()) != null; ) if (x.hasExtra("email")) started[0] = x;
			return started[0] != null;
		}, 20000));
		// Lists the service as running before delivering the start, as on a device.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = cn;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		service.withIntent(started[0]).startCommand(0, 1);
		// Returns the login's result to the start screen only after the service has its start
		// intent.
		shadowOf(start).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		tabs = AppStart.follow(start);
		return tabs;
	}

	/** Idles the main looper until cond holds or timeoutMs passes. */
	static boolean until(java.util.function.BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// idle runs the tasks queued and already due; the condition is checked after every
			// idle, so one that already holds returns at once.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			// Returns false on timeout instead of failing; callers wrap it in assertTrue with
			// their own message.
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(50);
		}
	}

	Activity connected() throws Exception {
		signIn();
		// Linked means the agent is connected, has counted at least one command 37, and the tabs
		// show its name in the PC info text.
		assertTrue("the phone connects", until(() -> agent.isConnected() && agent.count(37) > 0
				&& text(R.id.TextView_PC_Info).contains(agent.getName()), 20000));
		return tabs;
	}

	String text(int id) {
		View v = tabs.findViewById(id);
		// A missing or non-text view gives an empty string, so callers can use contains without a
		// null check.
		return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : "";
	}

	/** The row of the shown list (PC or phone tab) whose name is given, or null. */
	View row(int list, String name) {
		android.support.v7.widget.RecyclerView rv = tabs.findViewById(list);
		if (rv == null) return null;
		// Lays the list out at 1080 x 2400 so it creates row views; only rows that fit in that
		// height can be found.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 2400);
		for (int i = 0; i < rv.getChildCount(); i++) {
			android.widget.TextView t = rv.getChildAt(i).findViewById(R.id.TextView_FileName);
			if (t != null && t.getText().toString().equals(name)) return rv.getChildAt(i);
		}
		return null;
	}

	java.util.List<String> names(int list) {
		java.util.List<String> out = new java.util.ArrayList<>();
		android.support.v7.widget.RecyclerView rv = tabs.findViewById(list);
		// Reads only the rows already present and lays nothing out, so it shows the state of the
		// last layout row did.
		for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
			android.widget.TextView t = rv.getChildAt(i).findViewById(R.id.TextView_FileName);
			if (t != null) out.add(t.getText().toString());
		}
		return out;
	}

	void openPc(String name) throws Exception {
		assertTrue(name + " listed in " + names(R.id.RecyclerView_PCFileList) + " " + text(R.id.TextView_Path), until(() -> row(R.id.RecyclerView_PCFileList, name) != null, 10000));
		// The row's content area opens the entry, while its check button only selects it.
		row(R.id.RecyclerView_PCFileList, name).findViewById(R.id.fl_view_filelist_content).performClick();
	}

	void checkPc(String name) throws Exception {
		assertTrue(name + " listed", until(() -> row(R.id.RecyclerView_PCFileList, name) != null, 10000));
		row(R.id.RecyclerView_PCFileList, name).findViewById(R.id.ImageButton_FileCheck).performClick();
	}

	/** The texts of the latest dialog that shows, "" if none. */
	static String dialogText() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// An empty string when there is no dialog or it is not showing.
		if (d == null || !d.isShowing()) return "";
		StringBuilder sb = new StringBuilder();
		texts(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		// Hidden or gone subtrees are skipped; every visible TextView, including its subclasses
		// such as buttons, adds its text in brackets, depth first.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof android.widget.TextView) sb.append('[').append(((android.widget.TextView) v).getText()).append(']');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), sb);
	}

	static byte[] bytes(int n, int seed) {
		// A fixed seed gives the same bytes on every run, so expected content can be rebuilt
		// later, as sendSameFileAgain does.
		byte[] b = new byte[n];
		new java.util.Random(seed).nextBytes(b);
		return b;
	}

	/** Checks the given PC entries, taps Download and waits until each file is on the phone with the PC's bytes. */
	void download(String... names) throws Exception {
		for (String name : names) checkPc(name);
		tabs.findViewById(R.id.Button_Download).performClick();
		java.util.List<File> files = new java.util.ArrayList<>();
		// Folders are flattened to their files, since only files are compared.
		for (String name : names) files(new File(pc, name), files);
		// Equal lengths first, then bytes; the job must also end so the next step does not overlap
		// a running transfer.
		assertTrue("downloaded", until(() -> files.stream().allMatch(f -> received(f).length() == f.length()), 20000));
		for (File f : files) assertArrayEquals(f.getPath(), Files.readAllBytes(f.toPath()), Files.readAllBytes(received(f).toPath()));
		assertTrue(until(() -> !service.get().isFileTransferring(), 10000));
	}

	/** Where a PC file lands on the phone: its path below the PC folder, below the received-files folder. */
	File received(File pcFile) {
		// For example, the PC file album/sub/two.bin lands at album/sub/two.bin below the phone's
		// received path as the agent reports it.
		return new File(agent.getPhoneReceivedPath(), pc.toPath().relativize(pcFile.toPath()).toString());
	}

	static void files(File f, java.util.List<File> out) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain file, making it a leaf; an empty folder adds nothing.
		if (children == null) out.add(f);
		else for (File c : children) files(c, out);
	}

	@Test
	public void downloadFromPc() throws Exception {
		new File(pc, "album/sub").mkdirs();
		Files.write(new File(pc, "big.bin").toPath(), bytes(600 * 1024 + 7, 1)); // three frames: 250, 250, 253
		Files.write(new File(pc, "album/one.jpg").toPath(), bytes(1000, 2));
		Files.write(new File(pc, "album/sub/two.bin").toPath(), bytes(300 * 1024, 3));
		Files.write(new File(pc, "crypt.bin").toPath(), bytes(520 * 1024, 9));
		connected();
		tabs.findViewById(R.id.ImageButton_Tab_PCFileView).performClick();
		download("big.bin", "album"); // a file and a folder, encryption off
		agent.setCrypt(true);
		download("crypt.bin"); // encryption on: RC4 per block
	}

	/** The lines of the progress dialog's result list (failed and skipped files). */
	static String progressResults() {
		FileProgressDialog d = FileProgressDialog.instance;
		// With no progress dialog, the result is an empty string.
		android.widget.ListAdapter a = d == null ? null : ((android.widget.ListView) d.findViewById(R.id.ListView_FailList)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; a != null && i < a.getCount(); i++) sb.append(a.getItem(i)).append('\n');
		return sb.toString();
	}

	@Test
	public void downloadAgainUnderSkipKeepsThePhoneCopy() throws Exception {
		// 795,661 bytes with seed 11, downloaded once before the duplicate rule changes.
		byte[] report = bytes(795661, 11);
		File pcFile = new File(pc, "report-final.pdf");
		Files.write(pcFile.toPath(), report);
		connected();
		tabs.findViewById(R.id.ImageButton_Tab_PCFileView).performClick();
		download("report-final.pdf");
		// the duplicate rule, as the settings screen's spinner stores it
		kr.co.zenrarex.util.SharedPreferenceUtil.getInstance().setDuplication(app(), kr.co.zenrarex.flyingfile.common.util.Config.EDuplication.JUMP.ordinal());
		checkPc("report-final.pdf");
		tabs.findViewById(R.id.Button_Download).performClick();
		// A skipped file shows as the skip label in brackets, followed by the file name.
		String skipped = "[" + app().getString(R.string.file_different_jump) + "] report-final.pdf";
		assertTrue("counted as skipped", until(() -> progressResults().contains(skipped), 20000));
		assertTrue(until(() -> !service.get().isFileTransferring(), 10000));
		assertArrayEquals(report, Files.readAllBytes(received(pcFile).toPath()));
		// The folder holds the one file, so the second download wrote no renamed copy.
		assertEquals(1, received(pcFile).getParentFile().list().length); // no renamed copy
	}

	/** Downloads the PC file over a network that drops after the given bytes; returns the phone's part. */
	File cutDownload(File pcFile, long bytes) throws Exception {
		// The agent drops the connection after that many bytes of the next download.
		agent.cutNextDownloadAfter(bytes);
		checkPc(pcFile.getName());
		tabs.findViewById(R.id.Button_Download).performClick();
		File phone = received(pcFile);
		// The part on the phone must be exactly the cut length and the job must have ended.
		assertTrue("cut off midway", until(() -> phone.length() == bytes && !service.get().isFileTransferring(), 20000));
		return phone;
	}

	@Test
	public void cutDownloadGoesOnFromWhereItStopped() throws Exception {
		// Three blocks of 262,144 bytes plus 5, or 786,437 bytes; the first cut leaves 262,144 of
		// them on the phone.
		byte[] report = bytes(3 * 256 * 1024 + 5, 12);
		File pcFile = new File(pc, "report-final.pdf");
		Files.write(pcFile.toPath(), report);
		connected();
		tabs.findViewById(R.id.ImageButton_Tab_PCFileView).performClick();
		// Started again by the user: the PC tab asks whether to go on from the part on the phone.
		File phone = cutDownload(pcFile, 256 * 1024);
		checkPc("report-final.pdf");
		tabs.findViewById(R.id.Button_Download).performClick();
		assertTrue(until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton, 10000));
		// OK chooses to go on from the part already on the phone.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.Button_Ok).performClick();
		assertTrue(until(() -> phone.length() == report.length && !service.get().isFileTransferring(), 20000));
		assertArrayEquals(report, Files.readAllBytes(phone.toPath()));
		// The resumed file is the only entry in its folder: no second copy was started.
		assertEquals(1, phone.getParentFile().list().length);
		// Started again by the app: after the PC's next list request it goes on with what was cut off,
		// on the mobile network once the user says so (WifiChangeDialog).
		Files.delete(phone.toPath());
		cutDownload(pcFile, 2 * 256 * 1024);
		// A list request from the PC is what makes the app go on with the download it holds as cut
		// off.
		agent.list(Agent.LIST_RECEIVED, null);
		assertTrue(until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof kr.co.zenrarex.flyingfile.common.dialog.WifiChangeDialog, 10000));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wifi_btn1).performClick();
		assertTrue("resumed", until(() -> phone.length() == report.length, 20000));
		assertArrayEquals(report, Files.readAllBytes(phone.toPath()));
	}

	File phoneFolder() {
		// Created if missing, so tests can put files in it before signing in.
		File f = new File(((FlyingFileApplication) app()).getReceivedStorage(app()));
		f.mkdirs();
		return f;
	}

	/** Ticks (or clears) the phone tab's row of name, as the check mark shows it. */
	void checkPhone(String name, boolean on) throws Exception {
		assertTrue(name + " listed in " + names(R.id.recycle_upload), until(() -> row(R.id.recycle_upload, name) != null, 10000));
		android.widget.ImageButton box = row(R.id.recycle_upload, name).findViewById(R.id.ImageButton_FileCheck);
		// The check state is read from the drawable resource the button shows; any of the four
		// check drawables counts as ticked.
		int shown = shadowOf(box.getDrawable()).getCreatedFromResId();
		boolean ticked = shown == R.drawable.fileview_check || shown == R.drawable.fileview_check_lime
				|| shown == R.drawable.fileview_check2 || shown == R.drawable.fileview_check_lime2;
		// Clicks only when the state differs, so asking for the current state leaves the row as it
		// is.
		if (ticked != on) box.performClick();
	}

	void checkPhone(String name) throws Exception {
		checkPhone(name, true);
	}

	/** Taps the phone tab's "inbox" category: the received-files folder as a folder list. */
	void openInbox() throws Exception {
		String inbox = app().getString(R.string.MtoM_Tab_Caption_Inbox);
		View bar = tabs.getWindow().getDecorView();
		String loading = app().getString(R.string.FileView_FileList_Load_Mobile); // the first category's list is loading
		// Waits until the inbox label exists and the loading message of the first category is
		// gone, so the tap is not lost to that load.
		assertTrue(until(() -> find(bar, inbox) != null && !dialogText().contains(loading), 10000));
		((android.view.ViewGroup) find(bar, inbox).getParent()).getChildAt(0).performClick();
	}

	static View find(View v, String text) {
		// Depth-first search that returns the first TextView whose whole text equals the given
		// text.
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	@Test
	public void sendToPc() throws Exception {
		File phone = phoneFolder();
		new File(phone, "pics").mkdirs();
		byte[] one = bytes(400 * 1024 + 3, 4), two = bytes(10, 5), three = bytes(256 * 1024, 6);
		Files.write(new File(phone, "one.bin").toPath(), one);
		Files.write(new File(phone, "two.txt").toPath(), two);
		Files.write(new File(phone, "pics/three.jpg").toPath(), three);
		connected();
		tabs.findViewById(R.id.ImageButton_Tab_MobileFileView).performClick();
		openInbox();
		checkPhone("one.bin");
		checkPhone("two.txt");
		checkPhone("pics");
		tabs.findViewById(R.id.Button_Send).performClick();
		// At least three files, because the folder pics adds three.jpg.
		assertTrue(until(() -> agent.getReceivedFiles().size() >= 3, 20000));
		assertArrayEquals(one, Files.readAllBytes(new File(pc, "one.bin").toPath()));
		assertArrayEquals(two, Files.readAllBytes(new File(pc, "two.txt").toPath()));
		assertArrayEquals(three, Files.readAllBytes(new File(pc, "pics/three.jpg").toPath()));
	}

	/** Sends the phone's file name from the inbox and waits until the agent has handled it and the job has ended. */
	void sendFile(String name) throws Exception {
		// Counts before sending, so the wait notices this send even when earlier ones were
		// received.
		int before = agent.getReceivedFiles().size();
		checkPhone(name);
		tabs.findViewById(R.id.Button_Send).performClick();
		assertTrue(until(() -> agent.getReceivedFiles().size() > before, 10000));
		assertTrue(until(() -> !service.get().isFileTransferring(), 20000));
	}

	@Test
	public void sendSameFileAgain() throws Exception {
		File file = new File(phoneFolder(), "same.bin");
		Files.write(file.toPath(), bytes(70000, 7));
		connected();
		tabs.findViewById(R.id.ImageButton_Tab_MobileFileView).performClick();
		openInbox();
		sendFile("same.bin");
		// New content under the same name, so the PC sees a different file and applies its
		// duplicate rule.
		Files.write(file.toPath(), bytes(70000, 8));
		agent.setDuplicateRule(Agent.DUP_RENAME); // the PC keeps both
		sendFile("same.bin");
		assertArrayEquals(bytes(70000, 7), Files.readAllBytes(new File(pc, "same.bin").toPath()));
		// The rename rule keeps the first copy and stores the new one as "same (1).bin".
		assertArrayEquals(bytes(70000, 8), Files.readAllBytes(new File(pc, "same (1).bin").toPath()));
		Files.write(file.toPath(), bytes(70000, 9));
		agent.setDuplicateRule(Agent.DUP_SKIP); // the PC's whole copy stays, nothing is sent
		sendFile("same.bin");
		assertArrayEquals(bytes(70000, 7), Files.readAllBytes(new File(pc, "same.bin").toPath()));
		// Under the skip rule nothing new arrives: the PC still holds just same.bin and same
		// (1).bin.
		assertEquals(2, pc.list().length);
	}

	@Test
	public void cancelSend() throws Exception {
		// A file the transfer cannot finish soon (8 GB, sparse); the PC's copy goes nowhere: its
		// file there is a link to /dev/null, kept by the skip rule.
		Files.createSymbolicLink(new File(pc, "huge.bin").toPath(), java.nio.file.Paths.get("/dev/null"));
		agent.setDuplicateRule(Agent.DUP_SKIP);
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(phoneFolder(), "huge.bin"), "rw")) {
			// 8L << 30 is 8,589,934,592 bytes; setLength extends the file without writing data.
			f.setLength(8L << 30);
		}
		Files.write(new File(phoneFolder(), "after.txt").toPath(), bytes(100, 10));
		connected();
		tabs.findViewById(R.id.ImageButton_Tab_MobileFileView).performClick();
		openInbox();
		checkPhone("huge.bin");
		tabs.findViewById(R.id.Button_Send).performClick();
		String title = app().getString(R.string.HomeView_ConnectingMode_Direct_TransferMode);
		assertTrue(until(() -> dialogText().contains(title), 10000));
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		progress.findViewById(R.id.Button_Cancel).performClick();
		// The agent counts command 131 once when the cancel reaches it.
		assertTrue("the agent hears the cancel", until(() -> agent.count(131) == 1, 5000));
		assertTrue("the job ends", until(() -> !service.get().isFileTransferring(), 10000));
		// No second 131 may arrive within 2.5 seconds after the job has ended.
		assertFalse("the cancel is answered, not sent again", until(() -> agent.count(131) > 1, 2500));
		// Clears huge.bin's tick so the next send carries only after.txt.
		checkPhone("huge.bin", false);
		sendFile("after.txt"); // the next transfer runs
		assertArrayEquals(bytes(100, 10), Files.readAllBytes(new File(pc, "after.txt").toPath()));
	}

	@Test
	public void connect() throws Exception {
		connected();
		assertTrue(text(R.id.TextView_ConnectionInfo).contains(app().getString(R.string.HomeView_ConnectingMode_DirectMode)));
		// The phone's received folder reaches the agent as the phone info when the link is set up.
		assertEquals(phoneFolder().getAbsolutePath(), agent.getPhoneReceivedPath()); // phone info (37)
		assertEquals(FlyingFileApplication.FORCE_VERSION, agent.getPhoneAppVersion());
		int beats = agent.getHeartbeatCount();
		// The heartbeat count must keep rising after the link is up, within 10 seconds.
		assertTrue("heartbeats go on", until(() -> agent.getHeartbeatCount() > beats, 10000));
	}

	@Test
	public void newerAgentAsksForAppUpdate() throws Exception {
		// An agent one version above Agent.FORCE_VERSION makes the app ask for an update after
		// sign-in.
		agent.setVersion(Agent.FORCE_VERSION + 1);
		signIn();
		String update = app().getString(R.string.Dialog_Update_Message);
		assertTrue("the update dialog shows", until(() -> dialogText().contains(update), 20000));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.Button_Ok).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// OK opens an ACTION_VIEW intent whose data names this package, and the tabs close.
		Intent store = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().contains("id=" + app().getPackageName()));
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void browsePc() throws Exception {
		new File(pc, "docs").mkdirs();
		Files.write(new File(pc, "docs/b.txt").toPath(), "bee".getBytes());
		Files.write(new File(pc, "a.txt").toPath(), "ay".getBytes());
		connected();
		tabs.findViewById(R.id.ImageButton_Tab_PCFileView).performClick(); // opens in the PC's received folder
		// From the received folder, ".." climbs to the drive list, where the only drive is the
		// agent's folder.
		openPc("..");
		assertTrue(until(() -> row(R.id.RecyclerView_PCFileList, "Agent folder (C:)") != null, 10000));
		assertEquals(Arrays.asList("Agent folder (C:)"), names(R.id.RecyclerView_PCFileList)); // the drive list
		openPc("Agent folder (C:)");
		openPc("docs");
		assertTrue(until(() -> row(R.id.RecyclerView_PCFileList, "b.txt") != null, 10000));
		assertEquals(Arrays.asList("..", "b.txt"), names(R.id.RecyclerView_PCFileList));
		// The path shows the drive letter with a backslash before the folder name.
		assertEquals("C:\\docs", text(R.id.TextView_Path));
		openPc("..");
		assertTrue(until(() -> row(R.id.RecyclerView_PCFileList, "a.txt") != null, 10000));
		// Going up from docs lists "..", then the folder, then the file.
		assertEquals(Arrays.asList("..", "docs", "a.txt"), names(R.id.RecyclerView_PCFileList));
	}
}
