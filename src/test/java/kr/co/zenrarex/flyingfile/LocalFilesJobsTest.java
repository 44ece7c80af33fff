/*
 * Runs the app's local file browser end to end under Robolectric, from the start screen through
 * the real screens, dialogs and menus. phone() sets up each test's device: files with fixed times
 * on external storage, an in-memory media store that indexes them, an installed app with a
 * launcher entry, and a card slot that stays empty unless a test fills it. Every tap is followed
 * by settle(), which runs the main looper and waits for AsyncTask work, so assertions see finished
 * results. Activities the app starts are built by next() and kept in opened, which close() ends
 * after each test. Copy, move, delete and new-folder results are checked on the file system and in
 * the media provider, not only on screen.
 */
package kr.co.zenrarex.flyingfile;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.*;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.zenrarex.flyingfile.common.dialog.SdCardGuidActivity;
import kr.co.zenrarex.flyingfile.component.activity.DetailGalleryActivity;
import kr.co.zenrarex.flyingfile.component.activity.WifiDirectFileExplorerActivity;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.StorageReceiver;
import kr.co.zenrarex.flyingfile.component.fragment.FileIDUploadFragment;
import kr.co.zenrarex.flyingfile.component.service.SocketClientService;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The local file browser from the app's start; the system's parts Robolectric lacks are played here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = LocalFilesJobsTest.CardSlot.class)
public class LocalFilesJobsTest {

	/** The media store over the files a run made. */
	static class Media extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) opens an in-memory database, so each Media instance starts
		 * empty and nothing carries over between tests.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);
		Media() {
			// The four media tables share the same columns; add() fills _data with the path,
			// date_modified in seconds and datetaken in milliseconds.
			for (String t : new String[]{"images", "video", "audio", "file"})
				db.execSQL("create table " + t + "(_id integer primary key, _data, _display_name, _size, date_modified, datetaken, album_id)");
			// Each string carries the table name and its first column, so concatenation gives, for
			// example, "create table thumbnails(image_id, _id integer primary key, _data)".
			for (String t : new String[]{"thumbnails(image_id", "videothumbnails(video_id", "albums(album_art"})
				db.execSQL("create table " + t + ", _id integer primary key, _data)");
		}
		/**
		 * Picks the table from the URI path after the volume segment: media/external/images/media
		 * gives "images", media/external/video/thumbnails gives "videothumbnails", and an audio
		 * albums path gives "albums". "file" is checked first because a path such as external/file
		 * has only two segments, and s.get(2) would throw on it.
		 */
		static String table(Uri uri) {
			List<String> s = uri.getPathSegments();
			if (s.get(1).equals("file")) return "file";
			if (s.get(2).equals("thumbnails")) return s.get(1).equals("video") ? "videothumbnails" : "thumbnails";
			return s.get(2).equals("albums") ? "albums" : s.get(1);
		}
		/**
		 * Rows added to a media table are also copied into "file", so a query over all files finds
		 * pictures, audio and video too. date_modified is divided by 1000 to turn milliseconds
		 * into seconds; a file modified at T is stored as T / 1000.
		 */
		void add(String table, File f, long taken) {
			ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			v.put("_display_name", f.getName());
			v.put("_size", f.length());
			v.put("date_modified", f.lastModified() / 1000);
			v.put("datetaken", taken);
			db.insert(table, null, v);
			if (!table.equals("file")) db.insert("file", null, v);
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * Selection, arguments and sort order come from the caller unchanged; grouping and having
		 * are always null.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query(table(u), p, s, a, null, null, o); }
		@Override public String getType(Uri u) { return null; }
		/**
		 * The new row id is appended to the caller's URI; if the insert fails, SQLite's -1 is
		 * appended instead.
		 */
		@Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "" + db.insert(table(u), null, v)); }
		/**
		 * Only the table mapped from the URI is affected, so a picture's copy in "file" is left as
		 * it was.
		 */
		@Override public int delete(Uri u, String s, String[] a) { return db.delete(table(u), s, a); }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return db.update(table(u), v, s, a); }
	}

	/** The card slot: with a card in, the app's folder on each volume. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class CardSlot extends ShadowContextImpl {
		/**
		 * Static because Robolectric creates the shadow instances itself; null means no card, and
		 * phone() resets it before each test.
		 */
		static File card;
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// phone[0] is the primary volume's app folder; with a card in, the second entry
			// follows the same app-folder layout under the card's root.
			File[] phone = super.getExternalFilesDirs(type);
			return card == null ? phone : new File[]{phone[0], new File(card, "Android/data/kr.co.zenrarex.flyingfile/files")};
		}
	}

	/**
	 * DAY is 24 × 60 × 60 × 1000 ms. Every file time is an offset from T (for example T - 2 *
	 * DAY), so sorting and by-day grouping give the same result on every run.
	 */
	static final long DAY = 86400000L, T = 1700049600000L; // noon UTC: the same date in every time zone
	Application app;
	/**
	 * Set in phone(): ext is the external storage root, inbox the app's folder in it, and trip,
	 * dcim and docs folders under these.
	 */
	File ext, inbox, trip, dcim, docs;

	/**
	 * Writes size zero bytes, so File.length() equals size, creating any missing parent folders
	 * first.
	 */
	static File write(File dir, String name, int size, long modified) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		// Set only after the stream closes, because writing moves the modified time to now.
		f.setLastModified(modified);
		return f;
	}

	@Before
	public void phone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static card field outlives a test, so it is cleared here or a card from an earlier
		// test would stay in.
		CardSlot.card = null;
		StorageReceiver.storageListener = StorageReceiver.storageListener_conf = null; // a fresh process
		ext = Environment.getExternalStorageDirectory();
		inbox = new File(ext, "FlyingFile"); trip = new File(inbox, "Trip"); dcim = new File(ext, "DCIM/Camera"); docs = new File(ext, "Documents");
		write(inbox, "note.txt", 300, T);
		write(trip, "plan.txt", 200, T);
		// Writing plan.txt updated the folder's own time; it is reset to T so folder ordering does
		// not depend on when the run happens.
		trip.setLastModified(T);
		new File(inbox, "Empty").mkdirs();
		// Empty is one day older than Trip, which also keeps folder ordering fixed.
		new File(inbox, "Empty").setLastModified(T - DAY);
		Media media = new Media();
		// datetaken differs from the modified time here: city.jpg is modified at T - DAY but taken
		// at T - 50 days, so views ordered by modified time put city before beach before shot.
		media.add("images", write(dcim, "beach.jpg", 3000, T - 2 * DAY), T - 40 * DAY);
		media.add("images", write(dcim, "city.jpg", 1000, T - DAY), T - 50 * DAY);
		media.add("images", write(new File(ext, "Pictures/Shots"), "shot.png", 2000, T - 3 * DAY), T - 3 * DAY);
		// A datetaken of 0 marks files that have no taken time.
		media.add("audio", write(new File(ext, "Music"), "song.mp3", 4000, T), 0);
		media.add("video", write(new File(ext, "Movies"), "clip.mp4", 5000, T), T);
		media.add("file", write(docs, "report.pdf", 600, T), 0);
		// Registered under the "media" authority, so MediaStore URIs resolved through the app's
		// content resolver reach this provider.
		ShadowContentResolver.registerProviderInternal("media", media);
		// Total, free and available block counts for external storage: 1 << 20 = 1,048,576 total,
		// and 1 << 19 = 524,288 free and available, so half is free.
		ShadowStatFs.registerStats(ext, 1 << 20, 1 << 19, 1 << 19);
		// An installed app, as the package manager lists it.
		PackageInfo notes = new PackageInfo();
		ApplicationInfo ai = notes.applicationInfo = new ApplicationInfo();
		// The app tab looks this app up by its label, and categoriesListTheirFiles expects a row
		// named "Notes".
		notes.packageName = ai.packageName = "com.example.notes";
		ai.nonLocalizedLabel = "Notes";
		// sourceDir points at a real 100-byte file, so code that reads the package file finds one.
		ai.sourceDir = ai.publicSourceDir = write(RuntimeEnvironment.getTempDirectory().create("app").toFile(), "base.apk", 100, T).getPath();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(notes);
		ComponentName main = new ComponentName(ai.packageName, "Main");
		// The package needs an activity with a MAIN/LAUNCHER filter to be found by launcher
		// queries; opensPictureAndApp expects tapping it to start an activity in this package.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/**
	 * Static so the static next() can record controllers; close() empties it after each test.
	 */
	static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	/** The process goes away: Android ends its screens. */
	@After
	public void close() {
		// Activities a test has already destroyed itself are skipped, as in the card test.
		for (ActivityController<? extends Activity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
		opened.clear();
	}

	/** Idles the main looper while background tasks run, until both are still. */
	static void settle() throws Exception {
		// AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so submitted and completed task
		// counts can be compared.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Ends after three quiet rounds in a row, or after 300 rounds (about 3 s of sleep) without
		// failing; the test's own assertions then report any unfinished work.
		for (int i = 0, still = 0; i < 300 && still < 3; i++) {
			// Advancing the clock 1 ms at a time lets delayed messages come due in order as
			// background results arrive.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			// ThreadPoolExecutor's counts are approximate, which is why one quiet round is not
			// enough.
			boolean busy = pool.getTaskCount() != pool.getCompletedTaskCount() || !shadowOf(Looper.getMainLooper()).isIdle();
			still = busy ? 0 : still + 1;
			// The real sleep lets pool threads run and post their results to the main looper.
			Thread.sleep(10);
		}
	}

	/** Lets delayed steps run (the file manager reports 500 ms late). */
	static void later() throws Exception {
		settle();
		// One second of looper time covers the 500 ms delay; the settle() before queues pending
		// work and the one after collects its results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
	}

	/** The display draws frames while time passes (animations). */
	static void frames(Activity a) throws Exception {
		View decor = a.getWindow().getDecorView();
		// The decor view must already be laid out: a width or height of 0 makes createBitmap
		// throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 30 steps of 20 ms give 600 ms of animation time, with a draw after each step so
		// animations that advance while drawing move on.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			decor.draw(canvas);
		}
		settle();
	}

	static void tap(View v) throws Exception {
		// performClick also works on hidden views, so the check keeps tests to what a user could
		// see and tap.
		assertTrue("shown: " + v, v.isShown());
		v.performClick();
		settle();
	}

	/** Builds, as Android would, the activity just started. */
	static Activity next(Intent intent) throws Exception {
		// The intent must name an explicit component; setup() runs create, start, resume and makes
		// the activity visible.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		opened.add(c);
		settle();
		return c.get();
	}

	static Activity next(Activity from) throws Exception {
		// getNextStartedActivity() consumes the intent; with none started it returns null and
		// next() fails on it.
		return next(shadowOf(from).getNextStartedActivity());
	}

	/** Types as the keyboard does: each key at the cursor. */
	static void keys(View et, String keys) {
		// Inserting one character at a time runs input filters and text watchers per key, as
		// typing would; newFolderRefusesBadNames relies on this when "Sea?" becomes "Sea".
		for (char c : keys.toCharArray()) {
			((EditText) et).setSelection(((EditText) et).length());
			((EditText) et).getText().insert(((EditText) et).getSelectionStart(), String.valueOf(c));
		}
	}

	/**
	 * Depth-first, skipping any subtree that is not VISIBLE; id 0 collects every TextView.
	 */
	static List<String> texts(View v, int id) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		// View.NO_ID (-1) matches only TextViews that have no id.
		if (v instanceof TextView && (v.getId() == id || id == 0)) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
		return out;
	}

	static String text(View tv) { return ((TextView) tv).getText().toString(); }
	static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
	/**
	 * Throws if no dialog has been shown yet or the latest dialog has no such text view.
	 */
	static String message() { return text(dialog().findViewById(R.id.TextView_Contents)); }

	/** Taps the row of a dialog's list showing the text (an album row adds its count). */
	static void pick(View list, String text) throws Exception {
		ListView lv = (ListView) list;
		for (int i = 0; i < lv.getCount(); i++) {
			// getView with a null convertView builds a fresh row, which is also the view passed to
			// the click.
			View v = lv.getAdapter().getView(i, null, lv);
			// Matches a row holding the exact text, or one where the text is followed by "(", so
			// picking a folder path also finds an album row that ends with its count.
			if (texts(v, 0).contains(text) || texts(v, 0).toString().contains(text + "(")) {
				lv.performItemClick(v, i, i);
				settle();
				return;
			}
		}
		// Fails the test naming the text that no row showed.
		throw new AssertionError(text);
	}

	/** The name on each row of a file list (by-day view: of the picture's file). */
	static List<String> names(RecyclerView list) {
		// Only rows the RecyclerView has laid out are seen, so rows scrolled out of view are
		// missing.
		List<String> out = new ArrayList<>();
		// getName() cuts a full path to its last part and leaves a bare name unchanged.
		for (int i = 0; i < list.getChildCount(); i++)
			if (isFile(list.getChildAt(i))) out.add(new File(text(list.getChildAt(i).findViewById(R.id.TextView_FileName))).getName());
		return out;
	}

	static boolean isFile(View row) {
		View content = row.findViewById(R.id.ll_file_content);
		// Header rows of the by-day view lack a shown ll_file_content and are left out; the back
		// row counts as a file row.
		return content != null && content.isShown() && row.findViewById(R.id.TextView_FileName) != null;
	}

	/** What the list shows once loaded (the phone may be slow). */
	static void shows(RecyclerView list, String... names) throws Exception {
		// Retries up to 50 settles before asserting, so a failure shows the list as it last was.
		for (int k = 0; k < 50 && !names(list).equals(Arrays.asList(names)); k++) settle();
		assertEquals(Arrays.asList(names), names(list));
	}

	static View row(RecyclerView list, String name) throws Exception {
		for (int k = 0; k < 50 && !names(list).contains(name); k++) settle();
		int i = names(list).indexOf(name);
		assertTrue(name + " not in " + names(list), i >= 0);
		// Turns the i-th file name into a child index, skipping non-file rows; the loop ends
		// because the assertion proved the name is present.
		for (int k = 0; ; k++) if (isFile(list.getChildAt(k)) && i-- == 0) return list.getChildAt(k);
	}

	FragmentActivity tabs;
	View upload;

	void fileId() throws Exception {
		// Opens the start screen, taps its FileID button and finds the FileIDUploadFragment among
		// the children of the fragment in LinearLayout_Contents; upload stays null if it is not
		// there.
		Activity start = AppStart.launch();
		tap(start.findViewById(R.id.FrameLayout_Button_Fileid));
		tabs = (FragmentActivity) next(start);
		Fragment id = tabs.getSupportFragmentManager().findFragmentById(R.id.LinearLayout_Contents);
		for (Fragment f : id.getChildFragmentManager().getFragments()) if (f instanceof FileIDUploadFragment) upload = f.getView();
	}

	/**
	 * Category tabs are found by their index ids inside LinearLayout_Category, so small ids
	 * elsewhere on screen cannot match.
	 */
	View tab(int category) { return upload.findViewById(R.id.LinearLayout_Category).findViewById(category); }
	View find(int id) { return upload.findViewById(id); }
	RecyclerView list() { return upload.findViewById(R.id.recycle_upload); }
	void check(String name) throws Exception { tap(row(list(), name).findViewById(R.id.ImageButton_FileCheck)); }
	void open(String name) throws Exception { tap(row(list(), name).findViewById(R.id.fl_view_filelist_content)); }

	/** Names of the rows whose check box shows the check mark. */
	List<String> checked() throws Exception {
		List<String> out = new ArrayList<>();
		for (String n : names(list())) {
			ImageButton box = row(list(), n).findViewById(R.id.ImageButton_FileCheck);
			// A row counts as checked when its shown box was drawn from fileview_check.
			if (box.isShown() && shadowOf(box.getDrawable()).getCreatedFromResId() == R.drawable.fileview_check) out.add(n);
		}
		return out;
	}

	/** Checks the named rows of the inbox and taps an item of the file menu. */
	Dialog fileMenu(int item, String... names) throws Exception {
		// Only the first call opens the screen and the folder tab; later calls keep the current
		// screen and its checked rows.
		if (upload == null) {
			fileId();
			tap(tab(0));
		}
		for (String n : names) check(n);
		tap(find(R.id.btnFileManager));
		// Taps the item in the popup the file manager button just opened, then returns whatever
		// dialog the item showed.
		tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item));
		return dialog();
	}

	@Test
	public void foldersOpenAndGoBack() throws Exception {
		fileId();
		tap(tab(0));
		// The folder tab opens in the inbox.
		assertEquals(inbox.getPath(), text(find(R.id.TextView_Path)));
		// The back row comes first, then Trip, Empty and note.txt.
		shows(list(), back(), "Trip", "Empty", "note.txt");
		open("Trip");
		assertEquals(trip.getPath(), text(find(R.id.TextView_Path)));
		shows(list(), back(), "plan.txt");
		open(back());
		shows(list(), back(), "Trip", "Empty", "note.txt");
	}

	@Test
	public void categoriesListTheirFiles() throws Exception {
		fileId();
		// Pictures is the tab shown first, newest modified first: city (T - DAY), beach (T - 2
		// DAY), shot (T - 3 DAY).
		shows(list(), "city.jpg", "beach.jpg", "shot.png");
		tap(tab(2));
		shows(list(), "song.mp3");
		tap(tab(3));
		shows(list(), "clip.mp4");
		tap(tab(4));
		shows(list(), "report.pdf");
		tap(tab(5));
		row(list(), "Notes");
	}

	@Test
	public void listGridAndByDayViews() throws Exception {
		fileId();
		shows(list(), "city.jpg", "beach.jpg", "shot.png");
		// One header per picture, since each was modified on a different day.
		assertEquals(Arrays.asList("2023-11-14", "2023-11-13", "2023-11-12"), texts(list(), R.id.tv_headerText));
		tap(find(R.id.ImageButton_ListMode));
		// The mode button drops the headers and keeps the same order.
		assertEquals(Arrays.asList(), texts(list(), R.id.tv_headerText));
		assertEquals(Arrays.asList("city.jpg", "beach.jpg", "shot.png"), texts(list(), R.id.TextView_FileName));
		tap(tab(0));
		tap(find(R.id.ImageButton_ListMode));
		// Rows sharing a top sit side by side on one line; the next tap puts Trip above note.txt
		// again.
		assertEquals(row(list(), "Trip").getTop(), row(list(), "note.txt").getTop());
		tap(find(R.id.ImageButton_ListMode));
		assertTrue(row(list(), "Trip").getTop() < row(list(), "note.txt").getTop());
	}

	@Test
	public void albumFilter() throws Exception {
		fileId();
		tap(find(R.id.button_album));
		// Only the two pictures under DCIM/Camera remain after picking that album.
		pick(dialog().findViewById(R.id.ListView_DialogList), dcim.getPath());
		shows(list(), "city.jpg", "beach.jpg");
		tap(find(R.id.button_album));
		pick(dialog().findViewById(R.id.ListView_DialogList), app.getString(R.string.FileDownloadDialog_All));
		shows(list(), "city.jpg", "beach.jpg", "shot.png");
	}

	@Test
	public void checkCheckAllAndCount() throws Exception {
		fileId();
		tap(tab(0));
		check("note.txt");
		assertEquals(Arrays.asList("note.txt"), checked());
		assertTrue(find(R.id.TextView_FileInformation).isShown());
		tap(find(R.id.ImageButton_CheckAll));
		// Check all marks every row except the back row.
		assertEquals(Arrays.asList("Trip", "Empty", "note.txt"), checked());
		tap(find(R.id.ImageButton_CheckAll));
		assertEquals(Arrays.asList(), checked());
		assertFalse(find(R.id.TextView_FileInformation).isShown());
		// every row checked one by one: the check-all box shows it (the back row has no box)
		for (String n : new String[]{"Trip", "Empty", "note.txt"}) check(n);
		// Checking every row one by one also puts the check mark on the check-all box.
		assertEquals(R.drawable.fileview_check, shadowOf(((ImageButton) find(R.id.ImageButton_CheckAll)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void opensPictureAndApp() throws Exception {
		fileId();
		tap(row(list(), "beach.jpg").findViewById(R.id.ImageView_Icon));
		Activity viewer = next(tabs);
		assertEquals(DetailGalleryActivity.class, viewer.getClass());
		// The viewer shows the file name in a text view without an id.
		assertTrue(texts(viewer.getWindow().getDecorView(), View.NO_ID).contains("beach.jpg"));
		tap(tab(5));
		open("Notes");
		assertEquals("com.example.notes", shadowOf(tabs).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void sortsByEachOrderBothWays() throws Exception {
		fileId();
		tap(find(R.id.ImageButton_ListMode));
		// Each entry is a sort option's tag and the order expected after it. The orders fit name A
		// to Z for 10 (beach, city, shot), Z to A for 20, and size ascending for 50 (city 1000,
		// shot 2000, beach 3000) and descending for 60.
		String[][] orders = {{"10", "beach.jpg", "city.jpg", "shot.png"}, {"20", "shot.png", "city.jpg", "beach.jpg"},
				{"30", "shot.png", "beach.jpg", "city.jpg"}, {"40", "city.jpg", "beach.jpg", "shot.png"},
				{"50", "city.jpg", "shot.png", "beach.jpg"}, {"60", "beach.jpg", "shot.png", "city.jpg"},
				{"70", "city.jpg", "beach.jpg", "shot.png"}, {"80", "shot.png", "beach.jpg", "city.jpg"}};
		for (String[] o : orders) {
			tap(find(R.id.ImageButton_SortMode));
			tap(find(R.id.SortConfLayout_SortConfLayout).findViewWithTag(Integer.valueOf(o[0])));
			shows(list(), o[1], o[2], o[3]);
			// Choosing an option also closes the sort panel.
			assertFalse(find(R.id.SortConfLayout_SortConfLayout).isShown());
		}
	}

	@Test
	public void copyAndMoveIntoAnotherFolder() throws Exception {
		Dialog d = fileMenu(R.id.tv_filemanager_copy, "note.txt");
		assertEquals(inbox.getPath(), text(d.findViewById(R.id.TextView_Path)));
		pick(d.findViewById(R.id.ListView_Folder), "Trip");
		tap(d.findViewById(R.id.Button_Ok));
		later();
		// Copying leaves the source in place.
		assertTrue(new File(trip, "note.txt").exists() && new File(inbox, "note.txt").exists());
		// Trip now also holds the copied note.txt; ".." goes up to ext before Documents is picked.
		d = fileMenu(R.id.tv_filemanager_move, "Trip", "Empty");
		pick(d.findViewById(R.id.ListView_Folder), "..");
		assertEquals(ext.getPath(), text(d.findViewById(R.id.TextView_Path)));
		pick(d.findViewById(R.id.ListView_Folder), "Documents");
		tap(d.findViewById(R.id.Button_Ok));
		later();
		// Moving carries folders with their contents, and an empty folder arrives as a folder.
		assertTrue(new File(docs, "Trip/plan.txt").exists() && new File(docs, "Trip/note.txt").exists());
		assertTrue(new File(docs, "Empty").isDirectory());
		shows(list(), back(), "note.txt");
	}

	@Test
	public void refusesFolderIntoItselfNotIntoItsNamesake() throws Exception {
		Dialog d = fileMenu(R.id.tv_filemanager_copy, "Trip");
		pick(d.findViewById(R.id.ListView_Folder), "Trip");
		tap(d.findViewById(R.id.Button_Ok));
		// Copying a folder into itself is refused, and nothing is written into it.
		assertEquals("Error", message());
		assertEquals(Arrays.asList("plan.txt"), Arrays.asList(trip.list()));
		// Trip2 only shares the start of its name.
		tap(dialog().findViewById(R.id.Button_Ok));
		// Trip is still checked from before, so no name is passed.
		d = fileMenu(R.id.tv_filemanager_copy);
		tap(d.findViewById(R.id.Button_NewFolder));
		keys(dialog().findViewById(R.id.EditText_Data), "Trip2");
		tap(dialog().findViewById(R.id.Button_Ok));
		pick(d.findViewById(R.id.ListView_Folder), "Trip2");
		tap(d.findViewById(R.id.Button_Ok));
		later();
		// Trip2 begins with "Trip", yet the copy goes ahead, so the refusal compares folders, not
		// the start of a name.
		assertTrue(new File(inbox, "Trip2/Trip/plan.txt").exists());
	}

	@Test
	public void deleteAfterConfirmation() throws Exception {
		fileMenu(R.id.tv_filemanager_del, "note.txt");
		assertEquals("Delete the selected files?", message());
		tap(dialog().findViewById(R.id.Button_Cancel));
		assertTrue(new File(inbox, "note.txt").exists());
		// Cancelling left note.txt checked, so Ok now deletes it.
		fileMenu(R.id.tv_filemanager_del);
		tap(dialog().findViewById(R.id.Button_Ok));
		later();
		assertFalse(new File(inbox, "note.txt").exists());
		shows(list(), back(), "Trip", "Empty");
		// deleted pictures leave the media index too
		tap(tab(1));
		fileMenu(R.id.tv_filemanager_del, "city.jpg", "beach.jpg");
		tap(dialog().findViewById(R.id.Button_Ok));
		later();
		try (Cursor left = app.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// The images table began with three rows; deleting two leaves only shot.png.
			assertEquals(1, left.getCount());
		}
	}

	@Test
	public void newFolderRefusesBadNames() throws Exception {
		Dialog folders = fileMenu(R.id.tv_filemanager_copy, "note.txt");
		tap(folders.findViewById(R.id.Button_NewFolder));
		// An empty name is refused.
		tap(dialog().findViewById(R.id.Button_Ok));
		assertEquals(app.getString(R.string.Option_Chagne_Path_NewFolder_NoName), message());
		tap(folders.findViewById(R.id.Button_NewFolder));
		keys(dialog().findViewById(R.id.EditText_Data), "Trip");
		tap(dialog().findViewById(R.id.Button_Ok));
		// A name that already exists in the folder is refused.
		assertEquals(app.getString(R.string.Option_Change_Path_NewFolder_Duplication), message());
		tap(folders.findViewById(R.id.Button_NewFolder));
		Dialog name = dialog();
		keys(name.findViewById(R.id.EditText_Data), "Sea?");
		// The "?" was dropped as it was typed.
		assertEquals("Sea", text(name.findViewById(R.id.EditText_Data)));
		tap(name.findViewById(R.id.Button_Ok));
		assertTrue(new File(inbox, "Sea").isDirectory());
		pick(folders.findViewById(R.id.ListView_Folder), "Sea");
		assertEquals(new File(inbox, "Sea").getPath(), text(folders.findViewById(R.id.TextView_Path)));
		// a pasted name loses every character that a file name can't hold
		tap(folders.findViewById(R.id.Button_NewFolder));
		EditText pasted = dialog().findViewById(R.id.EditText_Data);
		pasted.getText().insert(0, "Sand:bar?");
		// A paste arrives in one insert, and both ":" and "?" are removed.
		assertEquals("Sandbar", text(pasted));
	}

	@Test
	public void nameSearchInPhoneToPhoneExplorer() throws Exception {
		// Without this feature the phone-to-phone entry is not offered; next(next(start)) builds
		// the two screens it opens one after the other.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
		Activity start = AppStart.launch();
		tap(start.findViewById(R.id.FrameLayout_Button_WithAndroid));
		next(next(start));
		// The other phone is the group owner, here (its port may still be closing from an earlier session).
		ServerSocket peer = new ServerSocket();
		peer.setReuseAddress(true);
		// Tries the bind up to 101 times, 100 ms apart, and rethrows the last BindException;
		// setReuseAddress must come before bind to take effect.
		for (int i = 0; !peer.isBound(); i++, Thread.sleep(100)) {
			try {
				peer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8988));
			} catch (BindException e) {
				if (i == 100) throw e;
			}
		}
		// The system reports the group formed, and runs the socket service the app starts.
		WifiP2pInfo group = new WifiP2pInfo();
		group.groupFormed = true;
		group.groupOwnerAddress = InetAddress.getLoopbackAddress();
		// The app's channel now reports a formed group whose owner is the loopback address, where
		// peer listens.
		shadowOf(app.getSystemService(WifiP2pManager.class)).setConnectionInfo(WifiDirect.getP2pChannel(), group);
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
		settle();
		// Robolectric does not run started services on its own, so the service the broadcast
		// started is built and started here from its intent.
		ServiceController<SocketClientService> service = Robolectric.buildService(SocketClientService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// accept() blocks until the service connects; try-with-resources closes both sockets, and
		// finally destroys the service even if an assertion fails.
		try (ServerSocket p = peer; Socket other = peer.accept()) {
			Intent explorer = null;
			// Polls up to 500 times 10 ms for the explorer's start, consuming and skipping any
			// other started activities.
			for (int i = 0; i < 500 && explorer == null; i++, Thread.sleep(10)) {
				Intent started = shadowOf(app).getNextStartedActivity();
				if (started != null && started.getComponent().getClassName().equals(WifiDirectFileExplorerActivity.class.getName())) explorer = started;
			}
			Activity a = next(explorer);
			tap(a.findViewById(R.id.LinearLayout_Category).findViewById(0));
			RecyclerView list = a.findViewById(R.id.recycle_upload);
			shows(list, back(), "Trip", "Empty", "note.txt");
			keys(a.findViewById(R.id.EditText_Search), "NO");
			// Uppercase "NO" finds note.txt, so the search ignores case, and the back row is
			// hidden while a search is active.
			shows(list, "note.txt");
			((EditText) a.findViewById(R.id.EditText_Search)).setText("");
			// Clearing the search brings back the full list with its back row.
			shows(list, back(), "Trip", "Empty", "note.txt");
		} finally {
			service.destroy();
		}
	}

	/**
	 * Set by saveFolder() and used by settings().
	 */
	Activity start;

	/** The list's first row: up one folder. */
	String back() {
		return app.getString(R.string.FileView_FileList_Back);
	}

	/** The side menu's settings item: the menu slides shut, then the settings open. */
	Activity settings() throws Exception {
		// The first frames() lets the side menu slide open before its item is picked; the second
		// lets it close so the settings start is recorded.
		tap(start.findViewById(R.id.ImageButton_Tutorial));
		frames(start);
		pick(start.findViewById(R.id.ListView_SideList), app.getString(R.string.WD_Conf_Title));
		frames(start);
		return next(start);
	}

	/**
	 * Opens the settings from a new start screen and taps the change-folder button, leaving its
	 * picker or choice on screen.
	 */
	Activity saveFolder() throws Exception {
		start = AppStart.launch();
		Activity conf = settings();
		tap(conf.findViewById(R.id.FrameLayout_ChangeFolder));
		return conf;
	}

	@Test
	public void pickSaveFolderOnPhone() throws Exception {
		// Without a card the picker goes straight to the phone's folders.
		Activity conf = saveFolder();
		Dialog d = dialog();
		assertEquals(inbox.getPath(), text(d.findViewById(R.id.TextView_Path)));
		pick(d.findViewById(R.id.ListView_Folder), "Trip");
		tap(d.findViewById(R.id.Button_Ok));
		// With no card the phone/card choice buttons are not in the layout at all.
		assertNull(conf.findViewById(R.id.fl_btn_intenal));
		assertEquals(trip.getPath(), text(conf.findViewById(R.id.TextView_DefaultFolder)));
	}

	/** The system hands a broadcast to each receiver the manifest declares for it. */
	void broadcast(Intent intent) throws Exception {
		// Receivers come from the manifest and are created with their no-argument constructor; the
		// check makes a wrong action fail instead of passing with no receiver.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertFalse(receivers.isEmpty());
		for (ResolveInfo ri : receivers) ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, intent);
		settle();
	}

	@Test
	public void saveFolderOnCardFallsBackWhenCardIsRemoved() throws Exception {
		// The temp folder takes the card volume's fs UUID as its name, and CardSlot starts
		// reporting the app's folder on it.
		File card = CardSlot.card = RuntimeEnvironment.getTempDirectory().create("1234-5678").toFile();
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(card, 1 << 20, 1 << 19, 1 << 19);
		ShadowStorageManager sm = shadowOf(app.getSystemService(StorageManager.class));
		// Both volumes are listed: the emulated primary phone storage and the removable card with
		// the same UUID.
		sm.addStorageVolume(new StorageVolumeBuilder("primary", ext, "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
		sm.addStorageVolume(new StorageVolumeBuilder("public:1", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-5678").build());
		File onCard = new File(card, "FlyingFile");

		Activity conf = saveFolder();
		// With a card in, the card option shows the FlyingFile folder on the card.
		assertEquals(onCard.getPath(), text(conf.findViewById(R.id.tv_external_path)));
		conf.findViewById(R.id.fl_btn_extenal).performClick();
		// The card's access screen is gone from Android: the system cancels it at once; the app guides to the picker.
		ShadowActivity.IntentForResult access = shadowOf(conf).getNextStartedActivityForResult();
		assertEquals("android.os.storage.action.OPEN_EXTERNAL_DIRECTORY", access.intent.getAction());
		shadowOf(conf).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
		// After the cancel the app starts its guide screen, also for a result.
		ShadowActivity.IntentForResult guide = shadowOf(conf).getNextStartedActivityForResult();
		Activity guid = next(guide.intent);
		assertEquals(SdCardGuidActivity.class, guid.getClass());
		tap(guid.findViewById(R.id.Button_Ok));
		ShadowActivity.IntentForResult tree = shadowOf(guid).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.getAction());
		shadowOf(guid).receiveResult(tree.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")));
		// The guide finishes after the folder grant; its result code is then passed back to the
		// settings by hand.
		assertTrue(guid.isFinishing());
		shadowOf(conf).receiveResult(guide.intent, shadowOf(guid).getResultCode(), null);
		settle();
		Dialog d = dialog();
		// The picker opens in the card's FlyingFile folder.
		assertEquals(onCard.getPath(), text(d.findViewById(R.id.TextView_Path)));
		tap(d.findViewById(R.id.Button_Ok));
		assertEquals(onCard.getPath(), text(conf.findViewById(R.id.TextView_DefaultFolder)));

		// Back on the start screen the card is taken out: the received folder falls back to the phone.
		conf.onBackPressed();
		// The settings are destroyed so the next visit builds them anew; close() then skips them.
		for (ActivityController<? extends Activity> c : opened) if (c.get() == conf) c.pause().stop().destroy();
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
		// delete() on a folder succeeds only if it exists and is empty, so this also proves the
		// app made it.
		assertTrue(onCard.delete());
		// The unmount broadcast reaches the manifest's receivers, which move the save folder back
		// to the phone.
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
		conf = settings();
		assertEquals(inbox.getPath(), text(conf.findViewById(R.id.TextView_DefaultFolder)));
		// With the card gone the card's graph is hidden.
		assertFalse(conf.findViewById(R.id.iv_frameLayout_Graf).isShown());
		// The card comes back while the settings show.
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		// The mount broadcast updates the open settings screen without reopening it.
		assertTrue(conf.findViewById(R.id.iv_frameLayout_Graf).isShown());
	}
}
