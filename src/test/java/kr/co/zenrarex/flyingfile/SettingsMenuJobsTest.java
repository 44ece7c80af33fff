/*
 * Robolectric tests that drive the settings screen, the side menu, the tutorials, the web notice
 * and the share target through the app's own screens, starting from AppStart.launch as a user
 * would. Static helpers do the shared work: menu opens the drawer and picks an entry, frames draws
 * until the drawer's slide settles, and next builds whichever activity the last screen started.
 * Every screen built by next is recorded in the built list, and closeScreens tears them down after
 * each test. ServiceHost stands in for the system's handling of BackgroundService, and await polls
 * the main looper until work on other threads, such as the stub web server or stub PC agent, has
 * taken effect. Tests that talk to the PC start a stub server and a stub agent first and stop them
 * in finally blocks.
 */
package kr.co.zenrarex.flyingfile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.component.activity.ConfActivity;
import kr.co.zenrarex.flyingfile.component.activity.NoticeActivity;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.activity.Tutorial2Activity;
import kr.co.zenrarex.flyingfile.component.activity.TutorialActivity;
import kr.co.zenrarex.flyingfile.component.activity.WebViewActivity;
import kr.co.zenrarex.flyingfile.component.activity.WifiDirectActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.PcAgentCommandJobsTest;
import kr.co.zenrarex.flyingfile.domain.SideMenuDomain;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.domain.RecommendAdapterItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, the side menu (notices, recommend, settings, help), the tutorials, WebViewActivity and
 * the direct-share target, each reached from the app's start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // checked() reads which resource a bitmap was decoded from
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsMenuJobsTest {

	/**
	 * One shared preference helper; the tests read stored settings through it to confirm what the
	 * screens wrote.
	 */
	private static final SharedPreferenceUtil PREFS = SharedPreferenceUtil.getInstance();

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the side menu with the screen's own button, taps the entry with that flag and lets the drawer close. */
	static Activity menu(Activity screen, int button, int flag) throws Exception {
		// The screen's button is clicked only while the drawer is closed, so a second call on a
		// screen whose drawer is already open goes straight to the list.
		DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
		if (!drawer.isDrawerOpen(Gravity.START)) {
			screen.findViewById(button).performClick();
			frames(screen, true);
		}
		ListView list = screen.findViewById(R.id.ListView_SideList);
		for (int i = 0; i < list.getCount(); i++) {
			// Entries are matched by their flag, not their position; in these tests 1 opens the
			// notices, 2 the recommend dialog, 3 the settings and 4 the help tutorial.
			if (((SideMenuDomain) list.getItemAtPosition(i)).flag == flag) {
				// getChildAt(i) is the laid-out row at index i, which matches adapter position i
				// only while the list is not scrolled.
				list.performItemClick(list.getChildAt(i), i, i);
				frames(screen, false);
				assertFalse("the drawer closes", drawer.isDrawerOpen(Gravity.START));
				// Returns null when the entry started no activity, as the recommend entry does
				// when it shows a dialog.
				return next(screen);
			}
		}
		throw new AssertionError("no side menu entry " + flag);
	}

	/** Draws frames as Android would, so that the drawer's slide runs to its end. */
	static void frames(Activity screen, boolean open) {
		DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
		// The canvas is tiny because only the drawing pass matters here, not the pixels it
		// produces.
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// Draws at most 100 frames of 16 ms, about 1.6 s of looper time; once the drawer reaches
		// the wanted state, three more frames are drawn so its listeners can run.
		for (int i = 0, after = 3; i < 100 && after > 0; i++) { // and a few frames more, for the listeners
			// Both checks are needed: while opening, the drawer is visible before it is open, and
			// while closing, it is no longer open before it stops being visible, so only both
			// together mark the end of the slide.
			if (drawer.isDrawerVisible(Gravity.START) == open && drawer.isDrawerOpen(Gravity.START) == open) after--;
			screen.getWindow().getDecorView().draw(canvas);
			// Advances the main looper clock by one frame's worth, so animation callbacks
			// scheduled for that frame run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** True when the check button shows the checked picture. */
	static boolean checked(Activity screen, int id) {
		ImageView v = screen.findViewById(id);
		// Reads the resource the bitmap was decoded from, which needs the LEGACY graphics mode set
		// on the class.
		int res = shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId();
		// Any picture other than the two check images fails here, rather than being read as
		// unchecked.
		assertTrue(res == R.drawable.fileview_check || res == R.drawable.fileview_uncheck);
		return res == R.drawable.fileview_check;
	}

	static void tap(Activity screen, int id) {
		// performClick returns true only when a click listener is attached, so a row with no
		// handler fails here; idle then runs the work the click posted.
		assertTrue(screen.findViewById(id).performClick());
		idle();
	}

	/** Plays Android's part for the app's BackgroundService: a bind creates it, a start runs it and lists it as running. */
	static final class ServiceHost {
		/**
		 * The service is created once, so the same instance answers both the app's bind and any
		 * later start.
		 */
		final ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();

		ServiceHost() {
			// Routes the app's bindService for BackgroundService to this instance's binder.
			shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BackgroundService.class), controller.get().onBind(new Intent()));
		}

		/** Starts the service if the app asked for it (Robolectric lists binds among the started services: a start carries the account). */
		boolean startIfAsked() {
			// Drains the whole started-service queue and keeps the last intent that has an email
			// extra; binds are queued too but have no email, so they are skipped.
			Intent asked = null;
			for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
				if (i.hasExtra("email")) asked = i;
			if (asked == null) return false;
			// The service is listed as running before its start command, so app code that checks
			// running services during the start already sees it.
			running(asked.getComponent());
			// Start flags 0 and start id 1.
			controller.withIntent(asked).startCommand(0, 1);
			return true;
		}

		void stop() {
			// Empties the running list before the destroy, so the app no longer sees the service
			// as running.
			running(null);
			controller.destroy();
		}

		/**
		 * Replaces the ActivityManager's list of running services with either no entry or the one
		 * given.
		 */
		private static void running(ComponentName service) {
			List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
			if (service != null) {
				list.add(new ActivityManager.RunningServiceInfo());
				list.get(0).service = service;
			}
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
		}
	}

	/** Polls (running the main looper) until the condition holds; fails after 15 s. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, not looper time, because the network work being waited
		// for runs on real threads; each pass sleeps 20 ms and then runs the main looper.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
		}
		// One more run of the looper handles callbacks posted by the step that made the condition
		// true.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Like AppStart.follow, without its fixed wait: builds the activity the given one has just started. */
	static Activity next(Activity from) throws Exception {
		// Takes one intent off the screen's started-activity queue; null when nothing was started
		// or the intent names no component.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return null;
		// The class comes from the intent's component, and the intent itself is passed on so the
		// new screen sees its extras; setup takes it through create, start and resume.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		// Recorded so closeScreens can end it after the test.
		built.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Static, so it lives across tests; closeScreens empties it after each one.
	 */
	private static final List<ActivityController<? extends Activity>> built = new ArrayList<>();

	/** Closes the screens a test opened, as Android does when the app ends (their static flags, such as TabMainActivity.isForeground, must not outlive the test). */
	@After
	public void closeScreens() {
		// Newest first, so a screen ends before the screen that opened it.
		for (int i = built.size() - 1; i >= 0; i--) {
			try {
				// An exception here means the screen is already past these steps; it is ignored so
				// the rest still close.
				built.get(i).pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
				// finished screens may already be past these steps
			}
		}
		built.clear();
	}

	@Test
	public void settingsKeepTheirValuesWhenOpenedAgain() throws Exception {
		Activity start = AppStart.launch();
		// The settings are reached through the start screen's side menu, entry 3.
		Activity conf = menu(start, R.id.ImageButton_Tutorial, 3);
		assertTrue(conf instanceof ConfActivity);
		int[] rows = {R.id.LinearLayout_AutoRun, R.id.LinearLayout_AutoLogin, R.id.LinearLayout_MobileNetworkFileTransfer, R.id.LinearLayout_crypt};
		int[] boxes = {R.id.ImageButton_Check_AutoRun, R.id.ImageButton_Check_AutoLogin, R.id.ImageButton_MobileNetworkFileTransfer_Checkbox, R.id.ImageButton_Check_crypt};
		boolean[] before = new boolean[rows.length];
		// Each row tap must flip its box; the earlier value is kept, so the test does not depend
		// on the defaults.
		for (int i = 0; i < rows.length; i++) {
			before[i] = checked(conf, boxes[i]);
			tap(conf, rows[i]);
			assertEquals(!before[i], checked(conf, boxes[i]));
		}
		((Spinner) conf.findViewById(R.id.Spinner_Secure)).setSelection(1);
		((Spinner) conf.findViewById(R.id.spinner_file_duplication)).setSelection(1);
		idle();
		// Back finishes the settings screen, so the next visit builds a new one that must read the
		// stored values.
		conf.onBackPressed();
		assertTrue(conf.isFinishing());

		Activity again = menu(start, R.id.ImageButton_Tutorial, 3);
		// Every box on the new screen must show the flipped value from the first visit.
		for (int i = 0; i < rows.length; i++) assertEquals("row " + i, !before[i], checked(again, boxes[i]));
		assertEquals(1, ((Spinner) again.findViewById(R.id.Spinner_Secure)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_file_duplication)).getSelectedItemPosition());
		// The spinner choices, auto run (row 0) and crypt (row 3) must also be in the stored
		// preferences.
		assertEquals(1, PREFS.getFileidSecureOption(app()));
		assertEquals(1, PREFS.getDuplication(app()));
		assertEquals(!before[0], PREFS.getStartWhenDeviceBoot(app()));
		assertEquals(!before[3], PREFS.getCrypt(app()));
		assertTrue(((TextView) again.findViewById(R.id.TextView_Version)).getText().toString().endsWith(" : 2.3.4"));
		// The default folder row shows the application's received-files storage path.
		assertEquals(((FlyingFileApplication) app()).getReceivedStorage(app()), ((TextView) again.findViewById(R.id.TextView_DefaultFolder)).getText().toString());
	}

	@Test
	public void sideMenuNoticesShowTheServersNotices() throws Exception {
		stubserver.WebServer server = AppStart.startServer();
		try {
			// One notice on the stub server should give exactly one group in the list.
			server.addNotice("Maintenance tonight", "The service stops at 2am.", null);
			Activity notices = menu(AppStart.launch(), R.id.ImageButton_Tutorial, 1);
			assertTrue(notices instanceof NoticeActivity);
			ExpandableListView list = notices.findViewById(R.id.ExpandableListView_Notice);
			// The notices load after the screen opens, so the test waits for them.
			await("the notices", () -> list.getExpandableListAdapter().getGroupCount() > 0);
			assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void sideMenuRecommendSendsTheTextToTheChosenApp() throws Exception {
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
		// Adds a fake chat app that takes plain-text ACTION_SEND, so the recommend dialog has a
		// known entry to pick.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(chat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(chat, filter);

		Activity start = AppStart.launch();
		// The recommend entry opens a dialog and starts no activity, so menu returns null.
		assertNull(menu(start, R.id.ImageButton_Tutorial, 2));
		DialogOneButton dialog = (DialogOneButton) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView apps = dialog.getListView();
		int pos = -1;
		for (int i = 0; i < apps.getCount(); i++)
			if (((RecommendAdapterItem) apps.getItemAtPosition(i)).getPackageName().equals("com.example.chat")) pos = i;
		assertTrue("the chat app is offered", pos >= 0);
		apps.performItemClick(apps.getChildAt(pos), pos, pos);
		idle();
		Intent sent = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(chat, sent.getComponent());
		// The shared text is the Recommend_Contents string after Common.changeJpURL.
		assertEquals(Common.getInstance().changeJpURL(start.getString(R.string.Recommend_Contents)), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(start.getString(R.string.Recommend_Title), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// Picking an app also dismisses the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sideMenuHelpPagesThroughTheTutorial() throws Exception {
		Activity tutorial = menu(AppStart.launch(), R.id.ImageButton_Tutorial, 4);
		assertTrue(tutorial instanceof TutorialActivity);
		Button button = tutorial.findViewById(R.id.Button_Close);
		int[] headers = {R.id.ImageView_Top1, R.id.ImageView_Top2, R.id.ImageView_Top3};
		// Three pages, and only the current page's header is visible; on pages 0 and 1 the button
		// reads Next and advances without finishing, and on page 2 it reads Close.
		for (int page = 0; page < 3; page++) {
			for (int h = 0; h < 3; h++) assertEquals(h == page, tutorial.findViewById(headers[h]).getVisibility() == View.VISIBLE);
			if (page == 2) break;
			assertEquals(tutorial.getString(R.string.Caption_Button_Next), button.getText().toString());
			tap(tutorial, R.id.Button_Close);
			assertFalse(tutorial.isFinishing());
		}
		assertEquals(tutorial.getString(R.string.Caption_Button_Close), button.getText().toString());
		tap(tutorial, R.id.Button_Close);
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void wifiTutorialDontShowAgainIsKept() throws Exception {
		// The device reports Wi-Fi Direct support before the app starts.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
		Activity start = AppStart.launch();
		tap(start, R.id.FrameLayout_Button_WithAndroid);
		Activity direct = next(next(start)); // StartActivity again (mtom), then Wi-Fi Direct
		assertTrue(String.valueOf(direct), direct instanceof WifiDirectActivity);
		Activity tutorial = next(direct);
		assertTrue(String.valueOf(tutorial), tutorial instanceof Tutorial2Activity);
		// On the first visit the tutorial's don't-show-again box is unchecked.
		assertFalse(checked(tutorial, R.id.ImageButton_Check));
		tap(tutorial, R.id.ImageButton_Check);
		assertTrue(checked(tutorial, R.id.ImageButton_Check));
		tap(tutorial, R.id.Button_Close);
		assertTrue(tutorial.isFinishing());

		// A second launch goes the same way to the Wi-Fi Direct screen.
		Activity start2 = AppStart.launch();
		tap(start2, R.id.FrameLayout_Button_WithAndroid);
		Activity direct2 = next(next(start2));
		assertTrue(direct2 instanceof WifiDirectActivity);
		// With the box checked before closing, the Wi-Fi Direct screen starts no tutorial this
		// time.
		assertNull("not shown again", next(direct2));
	}

	/** With PC on the start screen, then the account on the sign-in screen (auto sign-in is on by default). */
	static Activity signIn(Activity start) throws Exception {
		// Sign-in talks to the stub server off the main thread, so the test waits for the login
		// screen to finish; the login screen is returned so the caller can pass its result on.
		tap(start, R.id.FrameLayout_Button_WithPC);
		Activity login = next(start);
		((TextView) login.findViewById(R.id.AutoCompleteTextView_Email)).setText("me@example.com");
		((TextView) login.findViewById(R.id.EditText_Password)).setText("secret1");
		tap(login, R.id.Button_Login);
		await("signed in", login::isFinishing);
		return login;
	}

	@Test
	public void autoRunConnectsTheStoredAccountAtBoot() throws Exception {
		stubserver.WebServer server = AppStart.startServer();
		// The same account is on the server and on the stub agent, so the phone and the agent can
		// find each other.
		server.addAccount("me@example.com", "secret1");
		stubagent.Agent agent = new stubagent.Agent(FlyingFileApplication.STRING_WEBSERVER_ADDRESS, "me@example.com", "secret1",
				Files.createTempDirectory("pc").toFile(), 0);
		agent.setQuiet(true);
		agent.start();
		// The host is set up before sign-in, so the app's binds reach the service.
		ServiceHost host = new ServiceHost();
		try {
			signIn(AppStart.launch());
			while (shadowOf(app()).getNextStartedService() != null) ; // the sign-in's own start: what follows is a later boot
			Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
			// Delivers the boot broadcast to the app's receivers.
			PcAgentCommandJobsTest.broadcast(boot);
			// With auto run still off, no started-service intent carries the account.
			assertFalse("auto run off: a boot starts nothing", host.startIfAsked());
			// Turns auto run on from the settings screen.
			tap(menu(AppStart.launch(), R.id.ImageButton_Tutorial, 3), R.id.LinearLayout_AutoRun);
			PcAgentCommandJobsTest.broadcast(boot);
			assertTrue("auto run on: a boot starts the service", host.startIfAsked());
			// The connection is made over real sockets, so it is awaited.
			await("connected to the PC", agent::isConnected);
		} finally {
			host.stop();
			agent.stop();
			server.stop();
		}
	}

	@Test
	public void settingsThatTellThePcReachIt() throws Exception {
		stubserver.WebServer server = AppStart.startServer();
		server.addAccount("me@example.com", "secret1");
		File pc = Files.createTempDirectory("pc").toFile();
		stubagent.Agent agent = new stubagent.Agent(FlyingFileApplication.STRING_WEBSERVER_ADDRESS, "me@example.com", "secret1", pc, 0);
		agent.setQuiet(true);
		agent.start();
		ServiceHost host = new ServiceHost();
		try {
			// Sign in from the start: With PC, the login screen, the PC tab.
			Activity start = AppStart.launch();
			Activity login = signIn(start);
			// Signing in asked for the service with the account, so the host starts it.
			assertTrue(host.startIfAsked());
			// Hands the login screen's result back to the start screen, which then opens the tabs.
			shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
			Activity tab = next(start);
			await("connected to the PC", agent::isConnected);
			tap(next(tab), R.id.Button_Close); // the PC tutorial shown on the first visit

			// Wi-Fi only: each change is told to the PC (43).
			Activity conf = menu(tab, R.id.ImageButton_Conf, 3);
			assertFalse(checked(conf, R.id.ImageButton_MobileNetworkFileTransfer_Checkbox));
			tap(conf, R.id.LinearLayout_MobileNetworkFileTransfer);
			// Each tap sends one more message 43, so the count goes 1 and then 2, and the agent's
			// Wi-Fi-only state follows the box.
			await("43 on", () -> agent.count(43) == 1 && agent.isWifiOnly());
			tap(conf, R.id.LinearLayout_MobileNetworkFileTransfer);
			await("43 off", () -> agent.count(43) == 2 && !agent.isWifiOnly());
			assertFalse(checked(conf, R.id.ImageButton_MobileNetworkFileTransfer_Checkbox));

			// The download password row shows while the service runs; on at once, kept when opened again.
			tap(conf, R.id.LinearLayout_FilePassword);
			conf.onBackPressed();
			conf = menu(tab, R.id.ImageButton_Conf, 3);
			assertEquals(View.VISIBLE, conf.findViewById(R.id.LinearLayout_FilePassword).getVisibility());
			assertTrue(checked(conf, R.id.ImageButton_Check_FileDownloadPassword));
			// Off needs the account's password: a wrong one keeps it on, the right one turns it off.
			for (String typed : new String[] {"wrong", "secret1"}) {
				tap(conf, R.id.LinearLayout_FilePassword);
				DialogTwoButton dialog = (DialogTwoButton) ShadowDialog.getLatestDialog();
				dialog.getEditText().setText(typed);
				dialog.findViewById(R.id.Button_Ok).performClick();
				idle();
				assertEquals(typed, typed.equals("wrong"), checked(conf, R.id.ImageButton_Check_FileDownloadPassword));
				assertEquals(typed.equals("wrong"), PREFS.getFileReceivePassword(app()));
			}
			// The error toast from the wrong try is still the latest one.
			assertEquals(conf.getString(R.string.Toast_Message_Password_Error), ShadowToast.getTextOfLatestToast());

			// On the mobile network (Robolectric's default connection) a file the PC pulls (101) switches
			// Wi-Fi only off (DefaultMessageReceiver), and the screen shows it.
			tap(conf, R.id.LinearLayout_MobileNetworkFileTransfer);
			// A third toggle brings the count to 3 with Wi-Fi only on again.
			await("43 on again", () -> agent.count(43) == 3 && agent.isWifiOnly());
			// The file is written where the app keeps received files, so the agent can pull it.
			File note = new File(((FlyingFileApplication) app()).getReceivedStorage(app()), "note.txt");
			note.getParentFile().mkdirs();
			Files.write(note.toPath(), "hello".getBytes());
			// One file comes back from the pull.
			assertEquals(1, agent.pull(note.getAbsolutePath()).size());
			conf.onBackPressed();
			// The screen is opened again, so the box shows the stored value after the pull.
			conf = menu(tab, R.id.ImageButton_Conf, 3);
			assertFalse(PREFS.getFileTransferInWifi(app()));
			assertFalse(checked(conf, R.id.ImageButton_MobileNetworkFileTransfer_Checkbox));
		} finally {
			host.stop();
			agent.stop();
			server.stop();
		}
	}

	@Test
	public void webViewNoticeIsNotOpenedByTheStartAndRecordsTheVersionWhenClosed() throws Exception {
		// A stored version of 120 stands for a notice already seen.
		PREFS.setStoredVersionInfo(app(), 120); // the notice of an older version was seen
		Activity start = AppStart.launch();
		// Drains every screen the start screen opened; none of them may be WebViewActivity.
		for (Intent i; (i = shadowOf(start).getNextStartedActivity()) != null; )
			assertNotEquals(WebViewActivity.class.getName(), String.valueOf(i.getComponent() == null ? null : i.getComponent().getClassName()));
		// StartActivity's own intent (startActivityForResult(new Intent(this, WebViewActivity.class), REQUEST_NOTICE)).
		Activity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(start, WebViewActivity.class)).setup().get();
		WebView view = web.findViewById(R.id.WebView_Web);
		assertEquals(web.getString(R.string.WebViewActivity_URL), shadowOf(view).getLastLoadedUrl());
		// A link tapped in the page returns true and is loaded into the same view.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/notice2"));
		assertEquals("https://www.example.com/notice2", shadowOf(view).getLastLoadedUrl());
		tap(web, R.id.ImageButton_Close);
		assertTrue(web.isFinishing());
		// Closing finishes the screen with RESULT_OK and stores 121 in place of 120.
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(121, PREFS.getStoredVersionInfo(app()));
	}

	@Test
	public void directShareTargetAnswersNoTargets() throws Exception {
		Activity start = AppStart.launch();
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
		boolean listed = false;
		// Shared images must resolve to TabMainActivity among the activities that take
		// ACTION_SEND.
		for (ResolveInfo r : start.getPackageManager().queryIntentActivities(share, 0))
			listed |= r.activityInfo.name.equals(TabMainActivity.class.getName());
		assertTrue("FlyingFile takes shared files", listed);
		// The share sheet binds the app's direct-share service for its targets: it answers no binder.
		ServiceController<FlyingChooserTargetService> chooser = Robolectric.buildService(FlyingChooserTargetService.class).create();
		assertNull(chooser.get().onBind(new Intent("android.service.chooser.ChooserTargetService")));
		// The service is destroyed so it does not outlive the test.
		chooser.destroy();
	}
}
