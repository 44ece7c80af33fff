package kr.co.zenrarex.flyingfile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import kr.co.zenrarex.flyingfile.udp.UDP;
import kr.co.zenrarex.webserverfileshare.Constants;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of README's start command: Robolectric plays Android. It builds the app from its
 * own manifest (FlyingFileApplication.onCreate runs whole; TestFlyingFileApplication then points the
 * server settings at -Dserver, default http://127.0.0.1:18080/), grants the permissions the manifest asks for as a
 * user would, starts the MAIN/LAUNCHER activity, prints what shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

	public static final String DEFAULT_SERVER = "http://127.0.0.1:18080/";

	public static void pointServers(String server) {
		FlyingFileApplication.STRING_WEBSERVER_ADDRESS = server;
		FlyingFileApplication.STRING_CHECKOUT_ADDRESS = server;
		Constants.URL_SSL_DOMAIN = server;
		UDP.VALUE_OF_RELAYSERVER_HOST = URI.create(server).getHost();
	}

	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main).setup();
		// the start screen also starts plain threads (push key, version): give them the time a user would
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) settle();
		return controller.get();
	}

	/** Starts the web-server replacement in this JVM on a free loopback port and points the app at it. */
	public static stubserver.WebServer startServer() throws Exception {
		stubserver.WebServer server = new stubserver.WebServer(java.nio.file.Files.createTempDirectory("webserver").toFile());
		pointServers("http://127.0.0.1:" + server.start(0) + "/");
		return server;
	}

	/** Hands each push the server queued for this phone's push key to the app's push service, as Firebase would. */
	public static int deliverPushes(stubserver.WebServer server) throws Exception {
		String key = kr.co.zenrarex.util.SharedPreferenceUtil.getInstance().getGCMKey(RuntimeEnvironment.getApplication());
		int n = 0;
		for (java.util.Map<String, String> data : server.takePushes(key)) {
			Intent push = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT);
			for (java.util.Map.Entry<String, String> e : data.entrySet()) push.putExtra(e.getKey(), e.getValue());
			Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, ++n);
		}
		settle();
		return n;
	}

	/** Lets background tasks and the main looper run until the screen is still (3 s at most). */
	public static void settle() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0, still = 0; i < 300 && still < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getTaskCount() != pool.getCompletedTaskCount() || !shadowOf(Looper.getMainLooper()).isIdle();
			still = busy ? 0 : still + 1;
			Thread.sleep(10);
		}
	}

	/** Starts, as Android would, the activity that the given one has just started; null if none. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return null;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, next).setup().get();
		settle();
		return activity;
	}

	/** Prints the activity that shows and its texts, and saves its screenshot under target/. */
	public static void print(Activity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Showing: " + activity.getClass().getName() + texts);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target", png);
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append("\n  [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		assertNotNull(activity);
		print(activity, "start.png");
	}
}
