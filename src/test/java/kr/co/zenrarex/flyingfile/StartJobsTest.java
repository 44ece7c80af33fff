package kr.co.zenrarex.flyingfile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import kr.co.zenrarex.flyingfile.component.activity.NewLoginActivity;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.flyingfile.component.activity.WifiDirectActivity;
import kr.co.zenrarex.flyingfile.component.fragment.FileIDFragment;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.version.VersionCheckManager;
import stubserver.WebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start screen: its three choices, its permission requests and its version check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartJobsTest {

	@Before
	@After
	public void newProcess() throws Exception {
		StartUi.newProcess();
	}

	@Test
	public void eachChoiceOpensItsScreen() throws Exception {
		assertTrue(StartUi.tap(AppStart.launch(), R.id.FrameLayout_Button_WithPC) instanceof NewLoginActivity);

		// With Android hands over through a fresh start screen (its "mtom" extra) to Wi-Fi Direct.
		Activity start = AppStart.launch();
		Activity relay = StartUi.tap(start, R.id.FrameLayout_Button_WithAndroid);
		assertTrue(start.isFinishing());
		assertTrue(relay instanceof StartActivity && relay.isFinishing());
		assertTrue(AppStart.follow(relay) instanceof WifiDirectActivity);

		start = AppStart.launch();
		Activity tabs = StartUi.tap(start, R.id.FrameLayout_Button_Fileid);
		assertTrue(tabs instanceof TabMainActivity && start.isFinishing());
		assertTrue(((FragmentActivity) tabs).getSupportFragmentManager().findFragmentById(R.id.LinearLayout_Contents) instanceof FileIDFragment);
		assertFalse("the File ID tab is the one shown", tabs.findViewById(R.id.Tab_Cloud).isEnabled());
	}

	/** A phone without Wi-Fi Direct: the start screen stays and says why (it used to close under its dialog). */
	@Test
	public void withoutWifiDirectTheAndroidChoiceExplains() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
		Activity start = AppStart.launch();
		start.findViewById(R.id.FrameLayout_Button_WithAndroid).performClick();
		StartUi.idle();
		assertNull(shadowOf(start).getNextStartedActivity());
		assertFalse(start.isFinishing());
		assertEquals(start.getString(R.string.MtoM_CanNotSupportWifiDirectMessage), StartUi.dialogText(ShadowDialog.getLatestDialog()));
	}

	/** The launcher as Android starts it before the user has granted anything. */
	@Test
	public void startScreenAsksPermissionsAndChecksVersion() throws Exception {
		WebServer server = AppStart.startServer();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		Activity start = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main.setClassName(main.getPackage(), launcher)).setup().get();
		StartUi.until(() -> server.requests.contains("version_info_get.php"));
		ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));

		// granted: it asks for location next; denied: the screen closes
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		StartUi.answer(start, asked, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		asked = shadowOf(start).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked.requestedPermissions));
		assertFalse(start.isFinishing());
		StartUi.answer(start, asked, PackageManager.PERMISSION_DENIED);
		assertTrue(start.isFinishing());
		server.stop();
	}
}

/** What a user's hand and the system do between screens, for the start and shell job tests. */
final class StartUi {

	/**
	 * Each test is a new app process on a phone: what earlier tests left in the app's process-wide
	 * state (a tab screen, a running session, a version check or its dialog) is gone.
	 */
	static void newProcess() throws Exception {
		TabMainActivity.isForeground = false;
		TabMainActivity.instance = null;
		for (Object[] field : new Object[][] { { BackgroundService.class, "isRunning", false }, { VersionCheckManager.class, "instance", null } }) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, field[2]);
		}
	}

	/** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
	static void until(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle() throws Exception {
		long end = System.currentTimeMillis() + 300;
		until(() -> System.currentTimeMillis() > end);
	}

	/** Taps a view and brings up the screen the tap started. */
	static Activity tap(Activity on, int id) throws Exception {
		on.findViewById(id).performClick();
		until(() -> shadowOf(on).peekNextStartedActivity() != null);
		return AppStart.follow(on);
	}

	/** Waits for a shown dialog of the given kind and gives it. */
	static <T extends Dialog> T dialog(Class<T> kind) throws Exception {
		until(() -> kind.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return kind.cast(ShadowDialog.getLatestDialog());
	}

	static String dialogText(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.TextView_Contents)).getText().toString();
	}

	/** The user's answer, delivered as the system's permission screen delivers it. */
	static void answer(Activity to, ShadowActivity.PermissionsRequest asked, int... results) {
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(to).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
	}
}
