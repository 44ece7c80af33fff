/*
 * Robolectric tests of the account jobs reached from the start screen: sign up, push-token
 * registration after a failed sign-in, log out and exit. The ShellRig rule supplies the stub
 * server (shell.server) and, through its static imports, EMAIL, PASSWORD, loginScreen,
 * typeAndSignIn, serviceStarted, serviceStopped and serverKey. join, signIn and exitMenu chain the
 * screens, so each test reads as a user's path.
 */
package kr.co.zenrarex.flyingfile;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.component.activity.JoinActivity;
import kr.co.zenrarex.flyingfile.component.activity.NewLoginActivity;
import kr.co.zenrarex.flyingfile.component.activity.StartActivity;
import kr.co.zenrarex.flyingfile.component.activity.TabMainActivity;
import kr.co.zenrarex.util.SharedPreferenceUtil;

import static kr.co.zenrarex.flyingfile.ShellRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the start screen: sign up, push-token registration, log out and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShellAccountJobsTest {
	/**
	 * Through shell.server the tests stop and restart the stub server and read the requests it
	 * received.
	 */
	@Rule
	public final ShellRig shell = new ShellRig();

	/** Fills the sign-up form (password "pass1234" twice, terms agreed), sends it and closes the answer. */
	static String join(Activity join, String email) throws Exception {
		((EditText) join.findViewById(R.id.EditText_Join_Email)).setText(email);
		((EditText) join.findViewById(R.id.EditText_Join_Password)).setText("pass1234");
		((EditText) join.findViewById(R.id.EditText_Join_Password2)).setText("pass1234");
		((CheckBox) join.findViewById(R.id.CheckBox_Join_Agree)).setChecked(true);
		// The answer dialog's text is read and the dialog closed, so one sign-up screen can take
		// several tries in a row.
		join.findViewById(R.id.Button_Join).performClick();
		DialogOneButton dialog = StartUi.dialog(DialogOneButton.class);
		String text = StartUi.dialogText(dialog);
		dialog.getOkButton().performClick();
		return text;
	}

	@Test
	public void signUpThenSignIn() throws Exception {
		Activity login = loginScreen();
		Activity join = StartUi.tap(login, R.id.TextView_Join);
		assertTrue(join instanceof JoinActivity);
		// A malformed address is refused on the phone, the existing EMAIL gets the exists error,
		// and a new address succeeds.
		assertEquals(join.getString(R.string.Join_Error_Message_Email_Is_Invalid), join(join, "not-an-address"));
		assertFalse("refused before asking the server", shell.server.requests.contains("join_page_json.php"));
		assertEquals(join.getString(R.string.Join_Error_Message_ExistID), join(join, EMAIL));
		assertEquals(join.getString(R.string.Join_Success_Message), join(join, "new@example.com"));
		assertTrue(join.isFinishing());
		// Passes the sign-up result to the login screen, which fills in the new email.
		shadowOf(login).receiveResult(join.getIntent(), shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
		assertEquals("new@example.com", ((EditText) login.findViewById(R.id.AutoCompleteTextView_Email)).getText().toString());
		((EditText) login.findViewById(R.id.EditText_Password)).setText("pass1234");
		login.findViewById(R.id.Button_Login).performClick();
		// Signing in starts the service with the new account's email.
		assertEquals("new@example.com", serviceStarted().getStringExtra("email"));
	}

	/** The server is down at the first sign-in; the next start hands the phone's push key over. */
	@Test
	public void pushTokenRegisteredAtTheNextStart() throws Exception {
		// The port is kept so the server can restart where the app expects it.
		int port = java.net.URI.create(FlyingFileApplication.STRING_WEBSERVER_ADDRESS).getPort();
		shell.server.stop();
		Activity login = loginScreen();
		typeAndSignIn(login, EMAIL, PASSWORD);
		assertEquals(login.getString(R.string.LOGIN_FAIL_DIALOG_CONTENTS), StartUi.dialogText(StartUi.dialog(DialogOneButton.class)));
		// While the server is down, no push token is recorded as stored.
		assertFalse(SharedPreferenceUtil.getInstance().getStoredGCM(login));
		shell.server.start(port);
		AppStart.launch();
		// The next launch sends the key; the test waits until it is recorded, then checks it was
		// sent exactly once.
		StartUi.until(() -> SharedPreferenceUtil.getInstance().getStoredGCM(login));
		assertEquals(1, shell.server.requests.stream().filter("android_pushkey_input.php"::equals).count());
	}

	/** From a start screen: With PC, sign in, the tabs (BackgroundService running). */
	static Activity signIn(Activity start) throws Exception {
		Activity login = StartUi.tap(start, R.id.FrameLayout_Button_WithPC);
		assertTrue(login instanceof NewLoginActivity);
		typeAndSignIn(login, EMAIL, PASSWORD);
		// Waits for the service start before handing the login result back to the start screen.
		serviceStarted();
		shadowOf(start).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// AppStart.follow builds the tabs screen that the start screen opens.
		return AppStart.follow(start);
	}

	/** Taps the tabs' exit button and the given row (0 log out, 1 exit) of its menu. */
	static void exitMenu(Activity tabs, int row) throws Exception {
		tabs.findViewById(R.id.ImageButton_Exit).performClick();
		ListView list = StartUi.dialog(DialogOneButton.class).getListView();
		// Builds a new view for the row from the adapter and clicks it, so the row need not be
		// laid out.
		list.getAdapter().getView(row, null, list).performClick();
	}

	@Test
	public void logOutThenExit() throws Exception {
		Activity tabs = signIn(AppStart.launch());
		// After sign-in the server holds the phone's Firebase token.
		assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), serverKey());
		exitMenu(tabs, 0);
		serviceStopped();
		// Logging out stops the service and clears the key on the server to an empty string.
		StartUi.until(() -> "".equals(serverKey()));
		// back on a start screen that knows of the log-out: With PC asks to sign in again
		Activity start = AppStart.follow(tabs);
		// The new start screen carries a true logout extra.
		assertTrue(start instanceof StartActivity && start.getIntent().getBooleanExtra("logout", false));
		tabs = signIn(start);
		assertTrue(tabs instanceof TabMainActivity);
		exitMenu(tabs, 1);
		serviceStopped();
		StartUi.until(() -> "".equals(serverKey()));
		// Exit also stops the service and clears the key, and finishes the tabs screen.
		assertTrue(tabs.isFinishing());
	}
}
