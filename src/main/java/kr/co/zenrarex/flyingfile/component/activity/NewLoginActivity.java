/*
 * Runs the login screen: it takes an email and password, makes sure a push token is stored first,
 * and starts a LoginAsyncTask that reports back through onTaskStart and onTaskFinish on this
 * activity. On success it saves the account to preferences and binds to BackgroundService to hand
 * over the agent list. It then returns RESULT_OK, finishes and starts the service, while a
 * StatusRealtimeTask separately stores the maximum storage value. When the result flag is 110 the
 * user can confirm an OtherLogoutAsyncTask, and once it succeeds a forced login re-enters
 * onTaskFinish. The File ID button skips login and opens TabMainActivity instead.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.BaseFlyingFileActivity;
import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTask;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTaskListener;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTaskParams;
import kr.co.zenrarex.flyingfile.task.LoginAsyncTaskResult;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTask;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTaskListener;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTaskParams;
import kr.co.zenrarex.flyingfile.task.OtherLogoutAsyncTaskResult;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.PreferanceStringSetUtil;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.DeviceUtill;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTask;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskListener;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskParams;
import kr.co.zenrarex.webserverfileshare.status_realtime.StatusRealtimeTaskResult;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

/**
 * 로그인 화면
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class NewLoginActivity extends BaseFlyingFileActivity implements OnClickListener, LoginAsyncTaskListener {
	// Request code for JoinActivity; onActivityResult matches it to copy the returned "id" extra
	// into the email field.
	public static final int ACTIVITY_REQUESTCODE_JOIN = 10;
	ImageButton	ib_Close;
	AutoCompleteTextView actv_Email;
	EditText et_Password;
	ImageView ib_Autologin;
	TextView tv_Autologin;
	TextView tv_Join;
	Button btn_Login;
	// Starts from the stored preference in onCreate, is flipped by the checkbox, and is sent with
	// the login request; the preference is rewritten only after a successful login, from the
	// result's value.
	boolean isAutologinOption = false;
	// Read from the launching intent's "logout" extra and only forwarded to TabMainActivity by the
	// File ID button.
	boolean isLogout = false;
	// Shown when a login task starts or a forced login is confirmed; dismissed on failure, after
	// the logout task, and in finish().
	private ProgressDialog pDlg;
	
	/**
	 * handler for UI task
	 */
	private Handler handler = null;

	@Override
	public void onStart() {
		// Paired with reportActivityStop in onStop so analytics sees this screen's visible span.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((FlyingFileApplication) getApplication()).trackerScreen("로그인 화면");
        // Sends queued analytics hits right after the screen view is recorded.
        GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();

		super.onCreate(savedInstanceState);

		// Created in onCreate on the main thread so onTaskStart can post dialog work onto that
		// thread.
		handler = new Handler();
		
		//no transition animation
		overridePendingTransition(0, 0);
		
		//layout sets
		setContentView(R.layout.activity_new_login);

		ib_Close = (ImageButton)findViewById(R.id.ImageButton_Login_Close);
		findViewById(R.id.tv_Login_Close).setOnClickListener(this);
		actv_Email = (AutoCompleteTextView)findViewById(R.id.AutoCompleteTextView_Email);
		et_Password = (EditText)findViewById(R.id.EditText_Password);
		ib_Autologin = (ImageView)findViewById(R.id.ImageButton_AutoLogin);
		tv_Autologin = (TextView)findViewById(R.id.TextView_AutoLogin);
		tv_Join = (TextView) findViewById(R.id.TextView_Join);
		btn_Login = (Button) findViewById(R.id.Button_Login);


		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
		ArrayList<String> idList = PreferanceStringSetUtil.getInstance().getIDList(this);
		
		// A null list leaves the dropdown empty.
		if(idList != null) {
			// Walks the saved IDs backwards so the newest is offered first, e.g. stored [a, b, c]
			// appears as c, b, a.
			for(int i = idList.size() - 1; i >= 0; --i) {
				adapter.add(idList.get(i));
				adapter.notifyDataSetChanged();
			}
		}

		actv_Email.setAdapter(adapter);
		
		isAutologinOption = SharedPreferenceUtil.getInstance().getAutoLogin(this);
		isLogout = getIntent().getBooleanExtra("logout", false);

		ib_Close.setOnClickListener(this);
		ib_Autologin.setOnClickListener(this);
		tv_Autologin.setOnClickListener(this);
		tv_Join.setOnClickListener(this);
		btn_Login.setOnClickListener(this);

		// Syncs the checkbox image with the restored option before the user can toggle it.
		this.setCheckboxImage();

		String strUserID = SharedPreferenceUtil.getInstance().getAccount(this);

		// A null account is treated as empty; with a stored account, the email is prefilled and
		// focus jumps to the password.
		String strEmail = (strUserID == null) ? "" : strUserID;

		if(strEmail.length() != 0) {
			actv_Email.setText(strEmail);
			et_Password.requestFocus();
		}

		/*	파일ID버튼	*/
		findViewById(R.id.Button_FileID).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/* 메인 탭화면으로 전환*/
				FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 3;
				// Opens the main tabs without logging in, passing the logout flag on, and finishes
				// this screen so Back does not return to it.
				Intent intent = new Intent(NewLoginActivity.this, TabMainActivity.class);
				intent.putExtra("logout", isLogout);
				
				startActivity(intent);
				finish();
			}
		});
	}
	
	private void setCheckboxImage() {
		if(this.isAutologinOption) {
			ib_Autologin.setImageResource(R.drawable.login_check_on);
		} else {
			ib_Autologin.setImageResource(R.drawable.login_check_off);
		}
	}

	// This screen requests no permissions, so results are ignored.
	@Override
	protected void onPermissionResult(int requestCode, boolean isGranted) {}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// The image and the text for auto-login share one handler, as do both close controls;
		// other view ids do nothing.
		switch(v.getId()) {
		case R.id.Button_Login:
			functionLogin();
			break;
		case R.id.ImageButton_AutoLogin:
		case R.id.TextView_AutoLogin:
			functionAutoLoginCheckbox();
			break;
		case R.id.ImageButton_Login_Close:
		case R.id.tv_Login_Close:
			functionLoginClose();
			break;
		case R.id.TextView_Join:
			functionJoin();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the join screen is used; a null "id" leaves the current email
		// text unchanged.
		if (requestCode == ACTIVITY_REQUESTCODE_JOIN && resultCode == RESULT_OK) {
			//회원가입으로 부터 넘어온 이메일 셋팅.
			Bundle extras = data.getExtras();
			String email = extras.getString("id");
			
			if (email != null){
				actv_Email.setText(email);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/* LoginAsyncTask Event Delegates */
	@Override
	public void onTaskStart() {
		// Posted through the handler so the dialog is built on the main thread; any failure to
		// show it is swallowed and login goes on without a dialog.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					pDlg = ProgressDialog.show(NewLoginActivity.this, null, getString(R.string.Dialog_Loading_Message));
				} catch(Exception e) {
					
				}
			}
		});
	}
	
	@Override
	public void finish() {
		// The success path closes the screen through finish(), so dismissing here is what removes
		// that progress dialog.
		if (pDlg != null && pDlg.isShowing()) {
			pDlg.dismiss();
			pDlg = null;
		}
		
		super.finish();
	}

	@Override
	public void onTaskFinish(LoginAsyncTaskResult result) {
		if (result.isSuccess()) {
			final String email = result.getEmail();
			// The agent list from the server is passed straight to the service on bind.
			final List agentList = result.getResult();
			String password = result.getPassword();
			boolean isAutoLogin = result.isAutoLogin();
			
			//SharedPreference에 계정 정보를 저장 시킨다.
			PreferanceStringSetUtil.getInstance().putIDList(this, email);
			// The credentials and the auto-login value saved here come from the result, not from
			// the form fields.
			SharedPreferenceUtil.getInstance().setAccount(this, email);
			SharedPreferenceUtil.getInstance().setPassword(this, password);
			SharedPreferenceUtil.getInstance().setAutoLogin(this, isAutoLogin);
			
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before the screen closes.
			imm.hideSoftInputFromWindow(et_Password.getApplicationWindowToken(), 0);
			
			//서비스에 에이전트 목록을 넘긴 뒤 화면을 닫고 서비스를 시작한다.
			BackgroundService.bindService(this, NewLoginActivity.class.getName(), new BackgroundServiceConnection() {
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder service) {
					// The agent list must reach the service before it is started with the email;
					// after that the connection unbinds itself.
					service.getService().setAgentList(agentList);

					final Intent intent = new Intent();
					
					// Returns the caller's "beforeflag" extra (0 if absent) so the caller can tell
					// where the login began.
					intent.putExtra("beforeflag", getIntent().getIntExtra("beforeflag", 0));
					setResult(RESULT_OK, intent);
					
					finish();

					BackgroundService.startService(getApplicationContext(), email);
					BackgroundService.unBindService(NewLoginActivity.this, NewLoginActivity.class.getName(), this);
				}
			});
			
			// Runs alongside the service bind; a success stores the reported maximum, while a
			// failure or any exception stores 0.
			StatusRealtimeTask task = new StatusRealtimeTask(new StatusRealtimeTaskListener() {
				
				@Override
				public void onStatusRealtimeResult(final StatusRealtimeTaskResult result) {
					try {
						if(result.isSuccess()) {
							SharedPreferenceUtil.getInstance().setMaxStorage(NewLoginActivity.this, result.getMax());
						} else {
							SharedPreferenceUtil.getInstance().setMaxStorage(NewLoginActivity.this, 0L);
						}
					} catch(Exception e) {
						SharedPreferenceUtil.getInstance().setMaxStorage(NewLoginActivity.this, 0L);
					}
				}
				
				@Override
				public void onStatusRealtimeRequest() {}
			});

			// The current language is sent with the status request.
			Language language = LanguageUtil.getInstance().getLanguage(this);
			
			task.execute(new StatusRealtimeTaskParams(email, language));
			
			
		} else {
			// On failure the progress dialog is closed before any message is shown.
			if(pDlg != null && pDlg.isShowing()) {
				pDlg.dismiss();
			}
			
			// Flag 200 shows one dialog, 300 and 400 share another, and 110 offers a forced login;
			// any other flag shows nothing.
			switch(result.getFlag()) {
			case 200:
				DialogOneButtonUtil.getInstance().showLoginNoNetwork(this, null, null);
				
				break;
			case 300:
			case 400:
				DialogOneButtonUtil.getInstance().showLoginPasswordNotMatch(this, null, null);
				
				break;
			case 110:
				// 다른 곳에서 이미 로그인된 경우
				final String strEmail = result.getEmail();
				final String strPassword = result.getPassword();
				final boolean isAutoLogin = result.isAutoLogin();
				
				TwoButtonDialogOKCallback okCallback = new TwoButtonDialogOKCallback() {
					
					@Override
					public void onOK(DialogTwoButton dialog) {
						pDlg = ProgressDialog.show(NewLoginActivity.this, null, getString(R.string.Dialog_Loading_Message));
					
						final OtherLogoutAsyncTaskParams params = new OtherLogoutAsyncTaskParams(strEmail, strPassword);
						final OtherLogoutAsyncTask otherLoginTask = new OtherLogoutAsyncTask(new OtherLogoutAsyncTaskListener() {
							@Override
							public void onResult(OtherLogoutAsyncTaskResult result) {
								// Only a successful logout leads to a new LoginAsyncTask with
								// forceLogin true, whose result comes back into onTaskFinish; a
								// failed logout just closes the dialog with no message.
								if(result.isSuccess()) {
									final LoginAsyncTaskParams params = new LoginAsyncTaskParams();
									params.setEmail(strEmail);
									params.setPassword(strPassword);
									params.setAutoLogin(isAutoLogin);
									params.setForceLogin(true);
									params.setLangID(Common.getInstance().functionGetLocale(NewLoginActivity.this.getBaseContext()));
									
									final LoginAsyncTask loginTask = new LoginAsyncTask(NewLoginActivity.this, NewLoginActivity.this);
									
									// On Honeycomb and later the task runs on the thread pool
									// instead of the default serial executor.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
									} else {
										loginTask.execute(params);
									}
								}
								
								// Dismissed in both cases; the forced login's onTaskStart posts
								// its own progress dialog.
								if (pDlg != null && pDlg.isShowing()) {
									pDlg.dismiss();
								}
							}
						});
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							otherLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						} else {
							otherLoginTask.execute(params);
						}
					}
				};
				
				// Only the OK button gets a callback; declining leaves the form as it is.
				DialogTwoButtonUtil.getInstance().showAlreadyLogin(this, okCallback, null, null);
				
				break;
			}
		}
	}

	/**
	 * 로그인화면 전체를 닫기
	 */
	private void functionLoginClose() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the screen is closed.
		imm.hideSoftInputFromWindow(et_Password.getWindowToken(),0);

		finish();
	}

	/**
	 * AutoLogin 체크박스 On/Off 설정
	 */
	private void functionAutoLoginCheckbox() {
		// The toggle changes only the in-memory option; it is saved only after a successful login.
		this.isAutologinOption = !this.isAutologinOption;
		setCheckboxImage();
	}

	/**
	 * 회원가입 화면연결
	 */
	private void functionJoin() {
		Intent intent = new Intent(this, JoinActivity.class);
		
		// The request code lets onActivityResult pick up the email returned by the join screen.
		startActivityForResult(intent, ACTIVITY_REQUESTCODE_JOIN);
		//no transition animation
		overridePendingTransition(0,0);

	}

	/**
	 * 로그인 시작
	 */
	private void functionLogin() {
		SharedPreferenceUtil instance = SharedPreferenceUtil.getInstance();
		
		// Only runs when no push token has been stored; a null Firebase token stops the login with
		// a dialog.
		if (instance.getGCMKey(this) == null) {
			String gcmKey = FirebaseInstanceId.getInstance().getToken();
			
			if (gcmKey == null) {
				DialogOneButtonUtil.getInstance().showNoGCM(this, null, null);
				return;
			} else {
				// The token is sent on the calling thread; whether the send succeeded is stored
				// separately, and the token is saved in either case.
				boolean result = ServerConnectUtil.getInstance().sendGcmKey(DeviceUtill.getAndroidID(getApplicationContext()), gcmKey, DeviceUtill.getLocal(getApplicationContext()));
				
				SharedPreferenceUtil.getInstance().setStoredGCM(getApplicationContext(), result);
				instance.setGCMKey(this, gcmKey);
			}
		}

		String strEmail = actv_Email.getText().toString();
		String strPassword = et_Password.getText().toString();

		// The email is checked before the password; only an empty string is rejected, so a value
		// of spaces passes.
		if(strEmail.length() == 0){
			DialogOneButtonUtil.getInstance().showLoginIDNull(this, null, null);
		} else if(strPassword.length() == 0) {
			DialogOneButtonUtil.getInstance().showLoginPasswordNull(this, null, null);
		} else {
            final LoginAsyncTaskParams params = new LoginAsyncTaskParams();
            
            params.setEmail(strEmail);
            params.setPassword(strPassword);
            params.setAutoLogin(isAutologinOption);
            // A normal login never forces; forcing is used only after the flag-110 logout path.
            params.setForceLogin(false);
            params.setLangID(Common.getInstance().functionGetLocale(getBaseContext()));
			
			LoginAsyncTask loginTask = new LoginAsyncTask(this, this);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				loginTask.execute(params);
			}
		}
	}
}
