package kr.co.zenrarex.flyingfile.component.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.handler.JoinActivityHandler;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;
import kr.co.zenrarex.util.HashUtil;

/**
 * Sign-up screen, started for a result by NewLoginActivity. It checks the input, sends it to the
 * web server's sign-up page (ServerConnectUtil.join, join_page_json.php) on a worker thread and
 * reports through JoinActivityHandler. On success the handler's dialog button ends this screen
 * with RESULT_OK and the new id in the "id" extra, which NewLoginActivity puts in its email field.
 *
 * The password is sent as its SHA-256 hex string, the same form LoginAsyncTask signs in with, so
 * the account can sign in with what was typed here.
 */
public class JoinActivity extends Activity implements View.OnClickListener {

	/**
	 * Longest id, as the "over 64 characters" message says.
	 */
	private static final int MAX_EMAIL_LENGTH = 64;
	/**
	 * LoginAsyncTask takes a value of 64 characters or more as already hashed, so a typed password
	 * must stay shorter.
	 */
	private static final int MAX_PASSWORD_LENGTH = 63;

	/**
	 * Answers of the sign-up page, first element of its JSON array. ServerConnectUtil.join itself
	 * gives 3 when the request fails and 0 when the answer is empty or not JSON.
	 */
	public static final int JOIN_RESULT_SUCCESS = 1;
	public static final int JOIN_RESULT_EXIST = 2;
	public static final int JOIN_RESULT_NETWORK_ERROR = 3;

	private EditText et_Email;
	private EditText et_Password;
	private EditText et_Password2;
	private CheckBox cb_Agree;

	private JoinActivityHandler handler;

	/**
	 * Blocks a second request while one runs.
	 */
	private volatile boolean isJoining = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_join);

		handler = new JoinActivityHandler(this);

		et_Email = (EditText) findViewById(R.id.EditText_Join_Email);
		et_Password = (EditText) findViewById(R.id.EditText_Join_Password);
		et_Password2 = (EditText) findViewById(R.id.EditText_Join_Password2);
		cb_Agree = (CheckBox) findViewById(R.id.CheckBox_Join_Agree);

		findViewById(R.id.Button_Join).setOnClickListener(this);
		findViewById(R.id.ImageButton_Join_Close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Button_Join:
				functionJoin();
				break;
			case R.id.ImageButton_Join_Close:
				hideKeyboard();
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Checks in the order of the form: email, password, password again, agreement. The first
	 * problem found is shown and nothing is sent.
	 */
	private void functionJoin() {
		if (isJoining) {
			return;
		}

		final String email = et_Email.getText().toString().trim();
		String password = et_Password.getText().toString();
		String password2 = et_Password2.getText().toString();

		if (email.length() == 0) {
			handler.sendMsgEmailIsNull();
		} else if (email.length() > MAX_EMAIL_LENGTH) {
			handler.sendMsgEmailIsOver();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			handler.sendMsgEmailIsInvalid();
		} else if (password.length() == 0) {
			handler.sendMsgPasswordIsNull();
		} else if (password.length() > MAX_PASSWORD_LENGTH) {
			handler.sendMsgPasswordIsOver();
		} else if (password.equals(email)) {
			handler.sendMsgPasswordIsSameID();
		} else if (password2.length() == 0) {
			handler.sendMsgPassword2Null();
		} else if (!password.equals(password2)) {
			handler.sendMsgPasswordIsNotMatch();
		} else if (!cb_Agree.isChecked()) {
			handler.sendMsgNoAgree();
		} else {
			hideKeyboard();
			startJoin(email, HashUtil.getInstance().testSHA256(password));
		}
	}

	private void startJoin(final String email, final String hashedPassword) {
		isJoining = true;
		handler.sendMsgShowProgress();

		final Context context = getApplicationContext();
		final int webIndex = Common.getInstance().functionGetLocale(this);

		new Thread(new Runnable() {

			@Override
			public void run() {
				int result;
				try {
					result = ServerConnectUtil.getInstance().join(context, email, hashedPassword, true, webIndex);
				} catch (Exception e) {
					result = JOIN_RESULT_NETWORK_ERROR;
				}

				handler.sendMsgDismissProgress();

				switch (result) {
					case JOIN_RESULT_SUCCESS:
						handler.sendMsgJoinSuccess(email);
						break;
					case JOIN_RESULT_EXIST:
						handler.sendMsgExistID();
						break;
					case JOIN_RESULT_NETWORK_ERROR:
						handler.sendMsgNetworError();
						break;
					default:
						handler.sendMsgJoinFail();
						break;
				}
				isJoining = false;
			}
		}, "JoinActivity").start();
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_Password.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
}
