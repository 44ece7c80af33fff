/*
 * Robolectric tests that start the app at its start screen, with the in-JVM WebServer owned by a
 * fresh ShellPhone, and check four things: notice paging, the version check's update dialog, the
 * Japanese banners, and the transfer log with the account's data. setUp builds a new ShellPhone
 * per test, which starts the server with one account. tearDown closes it again. Background work
 * runs on real threads while the test drives the main looper, so waits on server answers go
 * through ShellPhone.poll. frames() supplies the drawing passes an animation needs to finish.
 */
package kr.co.zenrarex.flyingfile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.component.activity.NewLoginActivity;
import kr.co.zenrarex.flyingfile.component.activity.NoticeActivity;
import kr.co.zenrarex.flyingfile.domain.NoticeDomain;
import stubserver.WebServer;

import static kr.co.zenrarex.flyingfile.ShellPhone.open;
import static kr.co.zenrarex.flyingfile.ShellPhone.poll;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notices, version check, Japanese banners, account data and transfer log, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShellInfoJobsTest {

	/**
	 * Fresh for each test; it owns the server, the BackgroundService controller and the PC agent,
	 * and close() releases them.
	 */
	ShellPhone phone;
	/**
	 * The same object as phone.server; tests seed notices, version codes and banners on it and
	 * read its transfer logs.
	 */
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

	/** Draws frames for 0.8 s as Android would, so that the drawer slides to its end. */
	static void frames(Activity screen) {
		// An 8x8 bitmap is enough because only the draw calls matter, not what ends up in it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// 50 passes of 16 ms each give the 0.8 s; each pass draws once, then advances the main
		// looper's clock by one frame.
		for (int i = 0; i < 50; i++) {
			screen.getWindow().getDecorView().draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** The update dialog once the start screen's version check (its own thread) has answered; null if none. */
	static DialogOneButton updateDialogAfterCheck() throws Exception {
		// Polls for up to 30 s until no live thread is named VersionCheckManager, which means the
		// check has ended; if it never ends, the assertion fails the test.
		assertTrue(poll(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("VersionCheckManager"))));
		// The check's answer is handled on the main looper, so the looper must run before the
		// shown dialogs are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		// Only a DialogOneButton that is still showing counts; dialogs that were shown and later
		// dismissed are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof DialogOneButton && d.isShowing()) return (DialogOneButton) d;
		return null;
	}

	@Test
	public void noticesFromTheSideMenuArePagedAndOpenTheirText() throws Exception {
		// 25 notices make a first page of 20 and a second page of 5, as the asserts below expect.
		for (int i = 1; i <= 25; i++) server.addNotice("Notice " + i, "Text of notice " + i, "");
		Activity start = AppStart.launch();
		start.findViewById(R.id.ImageButton_Tutorial).performClick(); // opens the side menu
		frames(start);
		((ListView) start.findViewById(R.id.ListView_SideList)).performItemClick(null, 0, 0); // "Notice"
		frames(start);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
		ExpandableListView list = open(next).findViewById(R.id.ExpandableListView_Notice);
		assertTrue("the first page", poll(() -> list.getExpandableListAdapter().getGroupCount() == 20));
		// Newest first: Notice 25 heads the first page.
		assertEquals("Notice 25", ((NoticeDomain) list.getExpandableListAdapter().getGroup(0)).notice_subject);
		// Selecting the last loaded row should bring in the next page, after which all 25 are
		// listed with Notice 1 last.
		list.setSelection(19); // scrolled to its end
		assertTrue("the next page", poll(() -> list.getExpandableListAdapter().getGroupCount() == 25));
		assertEquals("Notice 1", ((NoticeDomain) list.getExpandableListAdapter().getGroup(24)).notice_subject);
		// Clicking group 0 should expand it and load the notice's text as its only child.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertTrue(poll(() -> "Text of notice 25".equals(list.getExpandableListAdapter().getChild(0, 0))));
		assertTrue(list.isGroupExpanded(0));
	}

	@Test
	public void aNewerVersionOnTheServerForcesTheUpdate() throws Exception {
		// With 122 from the server the update dialog is expected; the next test sets 121 and
		// expects none.
		server.publicVersionCode = 122;
		Activity start = AppStart.launch();
		DialogOneButton dialog = updateDialogAfterCheck();
		assertNotNull("the update dialog", dialog);
		assertEquals(start.getString(R.string.Dialog_Update_Message), ((TextView) dialog.findViewById(R.id.TextView_Contents)).getText().toString());
		// OK is expected to open a view intent whose data names this package, and to finish the
		// start screen.
		dialog.getOkButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().contains(start.getPackageName()));
		assertTrue("the app exits", start.isFinishing());
	}

	@Test
	public void theSameVersionLetsTheAppGoOn() throws Exception {
		server.publicVersionCode = 121;
		Activity start = AppStart.launch();
		// With no dialog shown, the With PC button leads straight to the sign-in screen.
		assertNull(updateDialogAfterCheck());
		start.findViewById(R.id.FrameLayout_Button_WithPC).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewLoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "ja-w411dp-h891dp-xxhdpi")
	public void japaneseStartScreenShowsTheBanners() throws Exception {
		// Banner image paths are built on the same web server address the app talks to.
		String base = FlyingFileApplication.STRING_WEBSERVER_ADDRESS;
		server.banners.add(new String[]{base + "banner1.png", "https://example.com/one"});
		server.banners.add(new String[]{base + "banner2.png", "https://example.com/two"});
		Activity start = AppStart.launch();
		// fl_ad5 can be absent until the banner layout is in place, hence the null check inside
		// the poll; two banners should fill slots 4 and 5 and leave slot 0 hidden.
		assertTrue(poll(() -> start.findViewById(R.id.fl_ad5) != null && start.findViewById(R.id.fl_ad5).getVisibility() == View.VISIBLE));
		assertEquals(View.VISIBLE, start.findViewById(R.id.fl_ad4).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.fl_ad0).getVisibility());
		// iv_ad5 shows the second banner, so its click must open the second banner's link.
		start.findViewById(R.id.iv_ad5).performClick();
		assertEquals("https://example.com/two", shadowOf(start).getNextStartedActivity().getDataString());
		start.findViewById(R.id.FrameLayout_Button_WithPC).performClick(); // the buttons work on the new layout
		assertEquals(NewLoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	/** The row of a file list showing that name, null if none. */
	static View row(RecyclerView list, String name) {
		// Only rows currently attached to the RecyclerView are searched, so a file scrolled out of
		// view gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.TextView_FileName);
			if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void pcDownloadIsLoggedAndCountedOnTheAccount() throws Exception {
		// The agent runs before sign-in, and its folder gets one 3000-byte file for the phone to
		// list.
		phone.agent().start();
		Files.write(new File(phone.agent.getFolder(), "photo.jpg").toPath(), new byte[3000]);
		Activity tabs = phone.signIn();
		assertTrue(poll(phone.agent::isConnected));
		tabs.findViewById(R.id.ImageButton_Tab_PCFileView).performClick();
		RecyclerView pcFiles = tabs.findViewById(R.id.RecyclerView_PCFileList);
		assertTrue(poll(() -> row(pcFiles, "photo.jpg") != null));
		// Ticks the file's box first; Download acts on the checked files.
		row(pcFiles, "photo.jpg").findViewById(R.id.ImageButton_FileCheck).performClick();
		tabs.findViewById(R.id.Button_Download).performClick();
		assertTrue("the transfer is logged", poll(() -> !server.transferLogs.isEmpty()));
		Map<String, String> log = server.transferLogs.get(0);
		assertEquals(ShellPhone.EMAIL, log.get("email"));
		assertEquals("3", log.get("transfer_type")); // a download from the PC
		assertEquals("1", log.get("filecount"));
		// user_info.php is queried with the email and the SHA-256 of the password inside an XML
		// root; currentdata must reach 3000, the size of the one file downloaded.
		String query = "<root><service_id>" + ShellPhone.EMAIL + "</service_id><service_pw>" + WebServer.sha256(ShellPhone.PASSWORD) + "</service_pw></root>";
		assertTrue("the account's data counts the file", poll(() -> ShellPhone.post("user_info.php", query).contains("<user_info_currentdata>3000<")));
	}
}
