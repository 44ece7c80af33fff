package kr.co.zenrarex.flyingfile;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import org.json.simple.*;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.*;

import kr.co.zenrarex.flyingfile.adapter.BaseFileAdapter;
import kr.co.zenrarex.flyingfile.common.dialog.*;
import kr.co.zenrarex.flyingfile.component.fragment.*;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.util.*;
import kr.co.zenrarex.webserverfileshare.Constants;

import static org.robolectric.Shadows.shadowOf;

/**
 * The second phone of FileIdJobsTest, in its own JVM (Robolectric holds one app per JVM). Its first
 * line read names the web-server replacement and its file-id service over https (as the app's own
 * is); for each further line it does what its user would and answers one "@@ " line; while idle it hands
 * its pushes to the app as Firebase would. Host part: httpclient's own org.apache.http (first on the
 * class path, not android-all's) and the JDK's TLS trusting the replacement. Also the steps both use.
 */
@RunWith(FileIdJobsPeer.Host.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FileIdJobsPeer {

	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

	static String server;
	static long polled;

	@Test
	public void phone() throws Exception {
		BlockingQueue<String> commands = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) commands.add(line);
			} catch (IOException ignored) {
			}
			commands.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		String[] urls = commands.take().split(" "); // the replacement, then its file-id service over https
		if (urls.length < 2) return;
		server = urls[0];
		// its user signed in once (the app keeps its push key from then) and opened the File ID tab
		Activity tab = signIn(server, urls[1], "peer@example.com", "secret");
		tab.findViewById(R.id.Tab_Cloud).performClick();
		say("ready " + DeviceUtill.getAndroidID(tab));
		boolean hold = false;
		for (String command; !"quit".equals(command = commands.poll(10, TimeUnit.MILLISECONDS)); ) {
			if (command == null) {
				if (!hold) pushes();
				idle();
				continue;
			}
			String[] word = command.split(" ", 2);
			try {
				switch (word[0]) {
					case "send": // the files onto this phone, then picked on the File ID tab and sent
						File outbox = new File(Environment.getExternalStorageDirectory(), new File(word[1]).getName());
						outbox.mkdirs();
						for (File f : new File(word[1]).listFiles()) Files.copy(f.toPath(), new File(outbox, f.getName()).toPath());
						say("id " + send(tab, outbox));
						break;
					case "sent": // the outcome its send window shows
						FileTransferDialog sent = transfer();
						until("the send's outcome", 30_000, () -> pushes() && sent.isFinish());
						say(text(sent, R.id.TextView_CurrentFileName));
						break;
					case "receive": // types the id on the File ID tab
						lookUp(tab, word[1]);
						say(received(tab));
						break;
					case "notified": // taps the incoming-file notification
						polled = 0;
						pushes();
						Notification n = shadowOf(tab.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
						Intent link = shadowOf(n.contentIntent).getSavedIntent();
						tab = open(link);
						say(link.getDataString() + "|" + received(tab));
						break;
					case "hold":
					case "release":
						hold = word[0].equals("hold");
						say(word[0]);
						break;
					default:
						say("unknown " + command);
				}
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				say("failed " + t);
			}
		}
	}

	static void say(String answer) {
		System.out.println("@@ " + answer.replace('\n', ' '));
	}

	/** Lets the main looper run what is due while background work goes on. */
	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	static void until(String what, long ms, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); idle())
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
	}

	/** Free storage, and Wi-Fi with the loopback address (direct connections stay on this machine). */
	static void wifi() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 90_000, 90_000);
		Context app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		cm.setActiveNetworkInfo(wifi);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setDhcpInfo(dhcp);
	}

	/** The start screen of a new process of the app. */
	static Activity start(String server, String fileIdUrl) throws Exception {
		kr.co.zenrarex.flyingfile.component.activity.TabMainActivity.isForeground = FileIDFragment.isTransfer = false;
		AppStart.pointServers(server);
		wifi();
		Activity start = AppStart.launch();
		Constants.URL_SSL_DOMAIN = fileIdUrl;
		return start;
	}

	/** From the app's start to its File ID tab: the start screen's File ID button. */
	static Activity fileIdTab(String server, String fileIdUrl) throws Exception {
		Activity start = start(server, fileIdUrl);
		start.findViewById(R.id.FrameLayout_Button_Fileid).performClick();
		return open(shadowOf(start).getNextStartedActivity());
	}

	/** Signs in from the start screen (With PC, then the sign-in screen); gives the screen it then opens. */
	static Activity signIn(String server, String fileIdUrl, String email, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication(); // Android binds the app's own service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
				Robolectric.buildService(BackgroundService.class).create().get().getBinder());
		Activity start = start(server, fileIdUrl);
		start.findViewById(R.id.FrameLayout_Button_WithPC).performClick();
		Intent toLogin = shadowOf(start).getNextStartedActivity();
		Activity login = open(toLogin);
		((EditText) login.findViewById(R.id.AutoCompleteTextView_Email)).setText(email);
		((EditText) login.findViewById(R.id.EditText_Password)).setText(password);
		login.findViewById(R.id.Button_Login).performClick();
		until("signed in", 10_000, login::isFinishing);
		shadowOf(start).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return open(shadowOf(start).getNextStartedActivity());
	}

	/** Builds the activity an intent names or, for an implicit one, the one Android resolves it to. */
	static Activity open(Intent intent) throws Exception {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		idle();
		return activity;
	}

	static View page(Activity tab, Class<?> type) {
		for (Fragment f : ((FragmentActivity) tab).getSupportFragmentManager().getFragments())
			for (Fragment child : f.getChildFragmentManager().getFragments())
				if (type.isInstance(child) && child.getView() != null) return child.getView();
		throw new AssertionError("no " + type.getSimpleName());
	}

	static View find(View root, Predicate<View> which) {
		if (which.test(root)) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), which);
			if (found != null) return found;
		}
		return null;
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The newest shown dialog of a type, or null. */
	static <T extends Dialog> T dialog(Class<T> type) {
		T last = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) last = type.cast(d);
		return last;
	}

	static FileTransferDialog transfer() {
		return dialog(FileTransferDialog.class);
	}

	/** The user closes what earlier transfers left open. */
	static void tidy() throws InterruptedException {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof FileTransferDialog && ((FileTransferDialog) d).isFinish()) d.dismiss();
			if (d.isShowing() && d instanceof DialogOneButton) d.findViewById(R.id.Button_Ok).performClick();
		}
		idle();
	}

	/** Taps the row showing the name in the file list (its check box, or the row). */
	static void tapRow(RecyclerView list, String name, boolean check) throws InterruptedException {
		for (int at = 0; at < list.getAdapter().getItemCount(); at += 5) {
			list.scrollToPosition(at);
			idle();
			View row = find(list, v -> v.getId() == R.id.TextView_FileName && ((TextView) v).getText().toString().equals(name));
			if (row == null) continue;
			while (row.getParent() != list) row = (View) row.getParent();
			row.findViewById(check ? R.id.ImageButton_FileCheck : R.id.fl_view_filelist_content).performClick();
			idle();
			return;
		}
		throw new AssertionError("no row " + name);
	}

	/** Send page: picks the files and taps Send; gives the id shown. */
	static String send(Activity tab, File dir) throws Exception {
		pickAndSend(tab, dir);
		until("the file id", 10_000, () -> transfer() != null && text(transfer(), R.id.TextView_FileTransferFileID).length() > 0);
		return text(transfer(), R.id.TextView_FileTransferFileID);
	}

	/** Send page: opens the folder by tapping through the folders, checks each file, taps Send. */
	static void pickAndSend(Activity tab, File dir) throws Exception {
		tidy();
		// to Receive and back: the Send page loads when it is turned to (under Robolectric it may miss the first one)
		tab.findViewById(R.id.Button_FileIDTab_Receive).performClick();
		tab.findViewById(R.id.Button_FileIDTab_Send).performClick();
		View page = page(tab, FileIDUploadFragment.class);
		TextView path = page.findViewById(R.id.TextView_Path);
		until("the Send page", 10_000, () -> path.length() > 0);
		find(page, v -> v.getId() == 0 && v.hasOnClickListeners()).performClick(); // the folders category
		RecyclerView list = page.findViewById(R.id.recycle_upload);
		BaseFileAdapter files = (BaseFileAdapter) list.getAdapter();
		while (true) {
			until("a folder listed", 10_000, () -> files.getCount() > 0 && path.getText().toString().equals(files.getItem(files.getCount() - 1).getParent()));
			String here = path.getText().toString();
			if (here.equals(dir.getPath())) break;
			tapRow(list, dir.getPath().startsWith(here + "/") ? dir.getPath().substring(here.length() + 1).split("/")[0]
					: tab.getString(R.string.FileView_FileList_Back), false);
			until("the next folder", 10_000, () -> !path.getText().toString().equals(here));
		}
		for (String name : dir.list()) tapRow(list, name, true);
		page.findViewById(R.id.Button_Upload).performClick();
	}

	/** Receive page: types the id and taps the look-up button. */
	static void lookUp(Activity tab, String id) throws InterruptedException {
		tidy();
		tab.findViewById(R.id.Button_FileIDTab_Receive).performClick();
		idle();
		View page = page(tab, FileIDDownloadFragment.class);
		((EditText) page.findViewById(R.id.EditText_Token)).setText(id);
		page.findViewById(R.id.Button_Token).performClick();
	}

	/** After a look-up: the app's message, or the download window's outcome and the folder saved to. */
	static String received(Activity tab) throws InterruptedException {
		until("a download or a message", 30_000, () -> dialog(DialogOneButton.class) != null
				|| transfer() != null && transfer().isDownload() && transfer().isFinish());
		FileTransferDialog done = transfer();
		if (done == null || !done.isDownload()) return "message " + text(dialog(DialogOneButton.class), R.id.TextView_Contents);
		return text(done, R.id.TextView_CurrentFileName) + "|" + ((FlyingFileApplication) tab.getApplication()).getReceivedStorage(tab);
	}

	/** Hands the pushes queued for this phone (GET stub/push) to the app's push service. */
	static boolean pushes() {
		if (System.currentTimeMillis() - polled < 150) return true;
		polled = System.currentTimeMillis();
		try {
			String key = SharedPreferenceUtil.getInstance().getGCMKey(RuntimeEnvironment.getApplication());
			URL url = new URL(server + "stub/push?key=" + URLEncoder.encode(String.valueOf(key), "UTF-8"));
			for (Object push : (JSONArray) new JSONParser().parse(new String(url.openStream().readAllBytes(), "UTF-8"))) {
				Intent intent = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT);
				for (Object e : ((JSONObject) push).entrySet())
					intent.putExtra(String.valueOf(((Map.Entry<?, ?>) e).getKey()), String.valueOf(((Map.Entry<?, ?>) e).getValue()));
				Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
			}
			return true;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
