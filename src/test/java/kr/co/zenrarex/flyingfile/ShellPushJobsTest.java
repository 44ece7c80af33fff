/*
 * Robolectric tests that sign in through the start screen and then let the WebServer deliver push
 * messages, checking what each one does. The pushes cover a newly started PC agent, a remote
 * logout, three account changes, an incoming file id and a notice. ShellPhone resets process state
 * and starts the server with one account, and can also create a PC agent. Its signIn plays
 * Android's part for BackgroundService: it binds the service, starts it with the sign-in intent
 * and lists it as running. Each test hands pushes over with AppStart.deliverPushes and expects
 * exactly one. close() destroys the service, then stops the agent if there is one, then the
 * server.
 */
package kr.co.zenrarex.flyingfile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import kr.co.zenrarex.flyingfile.component.activity.NewLoginActivity;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.util.DeviceUtill;
import stubagent.Agent;
import stubserver.WebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, from a start signed in as a user would, against the web-server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShellPushJobsTest {

	/**
	 * Fresh for each test and closed in tearDown, so no agent, service or server outlives a test.
	 */
	ShellPhone phone;
	WebServer server;

	@Before
	public void setUp() throws Exception {
		phone = new ShellPhone();
		server = phone.server;
	}

	@After
	public void tearDown() {
		phone.close();
	}

	/**
	 * Returns the first posted notification on the given channel; instead of returning null it
	 * throws, naming the channel in the test's failure.
	 */
	static Notification notification(String channel) {
		for (Notification n : shadowOf((NotificationManager) ShellPhone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (channel.equals(n.getChannelId())) return n;
		throw new AssertionError("no notification on channel " + channel);
	}

	@Test
	public void newAgentPushConnectsThePhoneToThePc() throws Exception {
		phone.signIn();
		phone.agent().start(); // the PC program signs in after the phone: the server pushes "new agent"
		// Exactly one push should be pending: the one about the new agent.
		assertEquals(1, AppStart.deliverPushes(server));
		assertTrue("the phone connects to the new PC", ShellPhone.poll(phone.agent::isConnected));
	}

	@Test
	public void remoteLogoutPushReturnsToTheStartWithoutAutoLogin() throws Exception {
		Activity tabs = phone.signIn();
		// Marks the account on the server so that the next delivery carries a logout push for this
		// phone.
		server.accountChange(ShellPhone.EMAIL, WebServer.PUSH_LOGOUT);
		assertEquals(1, AppStart.deliverPushes(server));
		assertTrue(tabs.isFinishing());
		// The push should make the app stop its service; stopRequestedService asserts that stop
		// and tears the controller down.
		phone.stopRequestedService();
		Intent next = shadowOf(ShellPhone.app()).getNextStartedActivity();
		// The push service has no activity of its own, so the start screen it opens must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue("started from the push service: a new task", (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity start = ShellPhone.open(next);
		assertTrue(start instanceof StartActivity);
		start.findViewById(R.id.FrameLayout_Button_WithPC).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent toLogin = shadowOf(start).getNextStartedActivity();
		assertEquals("no auto-login after a remote logout", NewLoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// The sign-in intent is expected to carry logout=true.
		assertTrue(toLogin.getBooleanExtra("logout", false));
	}

	@Test
	public void accountChangePushesSignOutWithTheirMessage() throws Exception {
		phone.signIn();
		// types[i] pairs with messages[i]: each account change, sent in turn to the same phone,
		// must end on the start screen with its own toast.
		int[] types = {WebServer.PUSH_PASSWORD_CHANGE, WebServer.PUSH_EMAIL_CHANGE, WebServer.PUSH_DROP_ACCOUNT};
		int[] messages = {R.string.Toast_LoginActivity_Flag_Password_Change, R.string.Toast_LoginActivity_Flag_Email_Change,
				R.string.Toast_LoginActivity_Flag_Remove_Account};
		for (int i = 0; i < types.length; i++) {
			server.accountChange(ShellPhone.EMAIL, types[i]);
			assertEquals(1, AppStart.deliverPushes(server));
			// The service is stopped and torn down in each round, so the next change starts from a
			// stopped service.
			phone.stopRequestedService();
			assertTrue(ShellPhone.open(shadowOf(ShellPhone.app()).getNextStartedActivity()) instanceof StartActivity);
			assertEquals(ShellPhone.app().getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void incomingFilePushOpensTheIdOnTheReceivePage() throws Exception {
		phone.signIn();
		// another phone sends a file id to this one, a favourite device of its
		String reply = ShellPhone.post("fileid_realtime", "filenames=%5B%22a.txt%22%5D&filesizes=%5B5%5D&uuid=other"
				+ "&name=Other+phone&model=Pixel&sender_type=2&receiver_uuid=" + DeviceUtill.getAndroidID(ShellPhone.app()));
		// The form posted above sends one 5-byte file named a.txt, as URL-encoded JSON arrays, and
		// aims it at this phone's Android ID. This line pulls the fileid value out of the JSON
		// reply; if the pattern does not match, replaceAll leaves the whole reply and the asserts
		// below fail.
		String id = reply.replaceAll(".*\"fileid\":\"(\\w+)\".*", "$1").trim();
		assertEquals(1, AppStart.deliverPushes(server));
		// fileid2 is the channel the incoming-file notification must be posted on.
		Notification note = notification("fileid2");
		assertEquals(ShellPhone.app().getString(R.string.bottom_default_sender) + " : Other phone", note.extras.getString(Notification.EXTRA_TITLE));
		assertTrue("Android 12 asks for an immutable intent", shadowOf(note.contentIntent).isImmutable());
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals("flying://download?file_id=" + id, open.getDataString());
		String target = ShellPhone.app().getPackageManager().queryIntentActivities(open, 0).get(0).activityInfo.name;
		assertTrue(ShellPhone.open(open.setClassName(ShellPhone.app(), target)) instanceof TabMainActivity);
		// The test's own post to touch/<id> is expected to contain Success once the Receive page
		// has looked the id up.
		assertTrue("the Receive page looks the id up", ShellPhone.poll(() -> ShellPhone.post("touch/" + id, "").contains("Success")));
	}

	@Test
	public void noticePushOpensTheNoticeWithItsText() throws Exception {
		phone.signIn();
		server.addNotice("Maintenance", "The server stops at noon.", "us");
		assertEquals(1, AppStart.deliverPushes(server));
		Notification note = notification("noti");
		assertEquals("Maintenance", note.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shadowOf(note.contentIntent).isImmutable());
		// The notice notification opens the start screen first, and that screen starts the notice
		// screen.
		Activity start = ShellPhone.open(shadowOf(note.contentIntent).getSavedIntent());
		ExpandableListView list = ShellPhone.open(shadowOf(start).getNextStartedActivity()).findViewById(R.id.ExpandableListView_Notice);
		assertTrue("the pushed notice opens", ShellPhone.poll(() -> list.getExpandableListAdapter().getGroupCount() == 1 && list.isGroupExpanded(0)));
		assertTrue(ShellPhone.poll(() -> "The server stops at noon.".equals(list.getExpandableListAdapter().getChild(0, 0))));
		server.addNotice("Update", "Version 2.3.5 is out.", "us");
		assertEquals(1, AppStart.deliverPushes(server));
		// The second notice's notification must carry notice_id 2, so each notification opens its
		// own notice.
		assertEquals("a later notice opens itself", 2L, shadowOf(notification("noti").contentIntent).getSavedIntent().getLongExtra("notice_id", 0));
	}
}

/** A phone from the app's start, the web-server replacement and a PC agent, for the shell job tests. */
final class ShellPhone {

	/**
	 * The account the server holds; signIn types these values and agent() signs the PC in with
	 * them.
	 */
	static final String EMAIL = "push@example.com", PASSWORD = "secret2";
	final WebServer server;
	/**
	 * Set by signIn and nulled by stopService; null means there is no controller to destroy.
	 */
	ServiceController<BackgroundService> service;
	/**
	 * Set by agent(); close() stops it only when it is not null.
	 */
	Agent agent;

	ShellPhone() throws Exception {
		TabMainActivity.isForeground = false; // each test is a new app process
		TabMainActivity.instance = null;
		ShadowStatFs.registerStats("/", 100000, 50000, 50000); // the phone's free storage, as Android reports it
		// The server comes from AppStart.startServer; the account added here is the only one these
		// tests sign in with.
		server = AppStart.startServer();
		server.addAccount(EMAIL, PASSWORD);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	void close() {
		stopService();
		if (agent != null) agent.stop();
		server.stop();
	}

	Agent agent() throws Exception {
		// Each call makes a new agent over a new temporary folder and replaces the field, and
		// close() stops only the agent held at that time.
		agent = new Agent(FlyingFileApplication.STRING_WEBSERVER_ADDRESS, EMAIL, PASSWORD, Files.createTempDirectory("pc").toFile(), 0);
		return agent;
	}

	/** Runs the main looper (background work runs on its own) until done, for at most 30 s. */
	static boolean poll(Callable<Boolean> done) throws Exception {
		// Runs the main looper and checks the condition every 50 ms. On timeout it returns false
		// rather than failing, so callers wrap it in assertTrue.
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return true;
		}
		return false;
	}

	/** Starts, as Android would, the activity of an intent the app sent. */
	static Activity open(Intent intent) throws Exception {
		// The intent must name an explicit component, or getComponent() is null and this throws.
		// setup() takes the activity through its start-up lifecycle, and idle() then runs whatever
		// that posted.
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** What another device (or the test, reading the server) posts to the web server. */
	static String post(String path, String form) throws Exception {
		// Posts the form as the request body under the app's web server address and returns the
		// reply body decoded as UTF-8; an error status makes getInputStream throw.
		HttpURLConnection c = (HttpURLConnection) new URL(FlyingFileApplication.STRING_WEBSERVER_ADDRESS + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream is = c.getInputStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Start -> With PC -> NewLoginActivity -> the tabs; Android's part for BackgroundService is played here. */
	Activity signIn() throws Exception {
		// The service is created and its binder registered before launch, so the app's bindService
		// reaches this instance.
		service = Robolectric.buildService(BackgroundService.class).create();
		ComponentName cn = new ComponentName(app(), BackgroundService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(cn, service.get().onBind(null));
		Activity start = AppStart.launch();
		start.findViewById(R.id.FrameLayout_Button_WithPC).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity login = open(shadowOf(start).getNextStartedActivity());
		((EditText) login.findViewById(R.id.AutoCompleteTextView_Email)).setText(EMAIL);
		((EditText) login.findViewById(R.id.EditText_Password)).setText(PASSWORD);
		login.findViewById(R.id.Button_Login).performClick();
		// A one-slot array lets the lambda pass the found intent out.
		Intent[] started = new Intent[1];
		assertTrue("signed in, the service is started", poll(() -> {
			// Drains every started-service intent; only those with an email extra count, and if
			// several arrive the last one is kept.
			for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
				if (i.hasExtra("email")) started[0] = i;
			return started[0] != null;
		}));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = cn;
		// Listing the service as running lets ActivityManager report it the way Android would for
		// a started service.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		// Delivers the sign-in intent to the service with start id 1.
		service.withIntent(started[0]).startCommand(0, 1);
		// Hands the sign-in screen's result back to the start screen, which should then start the
		// tabs.
		shadowOf(start).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		Activity tabs = open(shadowOf(start).getNextStartedActivity());
		assertTrue(tabs instanceof TabMainActivity);
		return tabs;
	}

	/** Android's part when the app has stopped its BackgroundService. */
	void stopRequestedService() {
		// Takes one stop request off the record and fails if the app asked for none.
		assertNotNull("the service is stopped", shadowOf(app()).getNextStoppedService());
		stopService();
	}

	private void stopService() {
		// The running list is cleared before the controller is destroyed; because service is then
		// nulled, a second call only clears the list again.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		if (service != null) service.destroy();
		service = null;
	}
}
