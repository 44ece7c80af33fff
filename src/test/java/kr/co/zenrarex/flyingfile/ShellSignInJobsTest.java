/*
 * Robolectric tests of signing in through the start screen's With PC choice. They cover a good
 * account, a wrong password, auto-login on a later start, and taking over a session held by
 * another phone. ShellRig, a JUnit rule, resets process-wide state, starts the WebServer with one
 * account and binds a created BackgroundService before each test. After each test it destroys the
 * service, stops the server and resets again. Its helpers wait on the main looper through
 * StartUi.until. serviceStarted also lists the service as running, as ActivityManager would.
 */
package kr.co.zenrarex.flyingfile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import stubserver.WebServer;

import static kr.co.zenrarex.flyingfile.ShellRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in jobs from the start screen, against the web-server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShellSignInJobsTest {
	/**
	 * Wraps every test in ShellRig's before() and after().
	 */
	@Rule
	public final ShellRig shell = new ShellRig();

	@Test
	public void signInWithGoodAccount() throws Exception {
		Map<String, String> pc = new LinkedHashMap<>();
		// Each field gets its key with 1 appended, so mac becomes mac1, which the service's first
		// agent entry must report.
		for (String key : new String[] { "mac", "name", "gateway", "subnet", "ip", "port", "real_ip", "host" }) pc.put(key, key + "1");
		shell.server.registerAgent(EMAIL, pc);
		Activity start = AppStart.launch();
		Activity login = StartUi.tap(start, R.id.FrameLayout_Button_WithPC);
		typeAndSignIn(login, EMAIL, PASSWORD);
		assertEquals(EMAIL, serviceStarted().getStringExtra("email"));
		assertEquals("the agent list reached the service", "mac1", shell.service.get().getAgentInfoList().get(0).getStrMac());
		assertTrue(login.isFinishing());
		// Passes the sign-in screen's result code and intent back to the start screen, as Android
		// does when the screen finishes.
		shadowOf(start).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(AppStart.follow(start) instanceof TabMainActivity);
		// Drains the remaining started activities; none may be a second TabMainActivity.
		for (Intent i; (i = shadowOf(start).getNextStartedActivity()) != null; )
			assertNotEquals("the tabs open once", TabMainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, FlyingFileApplication.MAIN_TAB_CURRENT_MODE);
		// push-token registration: the phone's key went to the server, for the device and for the account
		String token = FirebaseInstanceId.getInstance().getToken();
		// The token must match three times: the token Firebase gives, the key stored on the phone,
		// and the key the server holds for the account.
		assertEquals(token, SharedPreferenceUtil.getInstance().getGCMKey(app()));
		assertTrue(shell.server.requests.contains("android_pushkey_input.php"));
		assertEquals(token, serverKey());
	}

	@Test
	public void wrongPasswordShowsTheAppsMessage() throws Exception {
		Activity login = loginScreen();
		typeAndSignIn(login, EMAIL, "wrong");
		// The sign-in screen stays open, and no service start with an email extra is recorded.
		assertEquals(login.getString(R.string.LoginActivity_LoginError_Message), StartUi.dialogText(StartUi.dialog(DialogOneButton.class)));
		assertFalse(login.isFinishing());
		assertFalse(shadowOf(app()).getAllStartedServices().stream().anyMatch(i -> i.hasExtra("email")));
	}

	/** Signed in once (auto-login is on unless turned off), a later start's With PC signs in by itself. */
	@Test
	public void autoLoginFromTheStartScreen() throws Exception {
		typeAndSignIn(loginScreen(), EMAIL, PASSWORD);
		serviceStarted();
		running(); // the app's process has ended since
		Activity start = AppStart.launch();
		// tap follows the first activity the start screen starts, and that must already be the
		// tabs, with no sign-in screen in between.
		assertTrue(StartUi.tap(start, R.id.FrameLayout_Button_WithPC) instanceof TabMainActivity);
		assertTrue(start.isFinishing());
		assertEquals(EMAIL, serviceStarted().getStringExtra("email"));
	}

	@Test
	public void takeOverASessionSignedInElsewhere() throws Exception {
		// Registers another push key for the account through the app's own server client, so the
		// server holds a session elsewhere.
		assertTrue("another phone signs in", ServerConnectUtil.getInstance().inputRegID_JSON(EMAIL, "other-phone"));
		Activity login = loginScreen();
		typeAndSignIn(login, EMAIL, PASSWORD);
		DialogTwoButton dialog = StartUi.dialog(DialogTwoButton.class);
		assertEquals(login.getString(R.string.Dialog_Already_Connect_Message), StartUi.dialogText(dialog));
		// Until the user confirms the dialog, no service for the account is started.
		assertFalse(shadowOf(app()).getAllStartedServices().stream().anyMatch(i -> i.hasExtra("email")));
		dialog.getOkButton().performClick();
		serviceStarted();
		assertTrue(shell.server.requests.contains("request_mobile_logout.php"));
		// The push queued for the key other-phone must have type 101.
		assertEquals("the other phone is told to sign out", "101", shell.server.takePushes("other-phone").get(0).get("type"));
		assertEquals(FirebaseInstanceId.getInstance().getToken(), serverKey());
		// The sign-in screen finishes only after the takeover; it must finish with RESULT_OK.
		StartUi.until(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}
}

/**
 * The shell jobs' surroundings: the web-server replacement in this JVM with one account, and
 * BackgroundService bound and listed as Android does it for the app's own service.
 */
class ShellRig extends ExternalResource {
	static final String EMAIL = "user@example.com", PASSWORD = "secret1";
	WebServer server;
	ServiceController<BackgroundService> service;

	@Override
	protected void before() throws Exception {
		// Statics are reset before anything is created, so the app starts as if in a new process.
		StartUi.newProcess();
		server = AppStart.startServer();
		server.addAccount(EMAIL, PASSWORD);
		service = Robolectric.buildService(BackgroundService.class).create();
		// Registers the service's binder under its component name, so the app's bindService to
		// BackgroundService connects to this instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BackgroundService.class), service.get().getBinder());
	}

	@Override
	protected void after() {
		service.destroy();
		server.stop();
		try {
			// Resets again so that this test's state does not reach the next one; since after()
			// cannot throw checked exceptions, a reflection failure is rethrown unchecked.
			StartUi.newProcess();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The push key the server holds for the account (what another phone would be told), "" when none. */
	static String serverKey() {
		// Sends the email and the SHA-256 of the password, the same pair the sign-in tests use for
		// the account.
		return ServerConnectUtil.getInstance().requestGCMKey(EMAIL, WebServer.sha256(PASSWORD));
	}

	/** Start screen, With PC: the sign-in screen. */
	static Activity loginScreen() throws Exception {
		return StartUi.tap(AppStart.launch(), R.id.FrameLayout_Button_WithPC);
	}

	static void typeAndSignIn(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.AutoCompleteTextView_Email)).setText(email);
		((EditText) login.findViewById(R.id.EditText_Password)).setText(password);
		login.findViewById(R.id.Button_Login).performClick();
	}

	/** Waits for the app to start BackgroundService for an account; Android then lists it as running. */
	static Intent serviceStarted() throws Exception {
		Intent[] started = new Intent[1];
		StartUi.until(() -> {
			// Stops at the first started-service intent with an email extra; intents read before
			// it are dropped.
			for (Intent i; started[0] == null && (i = shadowOf(app()).getNextStartedService()) != null; )
				if (i.hasExtra("email")) started[0] = i;
			return started[0] != null;
		});
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), BackgroundService.class);
		// The service is listed as running only once its start has been seen.
		running(info);
		return started[0];
	}

	/** Waits for the app to stop BackgroundService; Android then no longer lists it. */
	static void serviceStopped() throws Exception {
		// Takes one stop request off the record, then clears the running list.
		StartUi.until(() -> shadowOf(app()).getNextStoppedService() != null);
		running();
	}

	/**
	 * Replaces the whole running-service list; called with no arguments it empties the list, as
	 * after a stop or the end of a process.
	 */
	static void running(ActivityManager.RunningServiceInfo... services) {
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Arrays.asList(services));
	}
}
