/*
 * Runs a mobile login off the UI thread and hands a LoginAsyncTaskResult, tagged with one of the
 * RESULT_FLAG codes, to a LoginAsyncTaskListener. doInBackground hashes short passwords and
 * compares the locally stored GCM key with the server's key for the account. It then registers the
 * local key, calls mobileLogin and starts a version check. onPreExecute and onPostExecute call the
 * listener's start and finish hooks on the UI thread, and onPostExecute lowercases the returned
 * email first.
 */
package kr.co.zenrarex.flyingfile.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;
import kr.co.zenrarex.util.HashUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.version.VersionCheckManager;

@SuppressLint("DefaultLocale")
public class LoginAsyncTask extends
		AsyncTask<LoginAsyncTaskParams, LoginAsyncTaskProgress, LoginAsyncTaskResult> {
	
	/**
	 * Outcome codes that doInBackground writes with setFlag; listeners tell the outcomes apart by
	 * these values, not only by the success boolean.
	 */
	public static final int RESULT_FLAG_SUCCESS = 100;
	public static final int RESULT_FLAG_FAIL = 400;
	public static final int RESULT_FLAG_NETWORKERROR = 200;
	public static final int RESULT_FLAG_LOGINERROR = 300;
	public static final int RESULT_FLAG_ALREADYLOGIN = 110;

	/**
	 * Used to read the stored GCM key and passed on to the login and version-check calls.
	 */
	private Context context = null;
	private LoginAsyncTaskListener listener = null;

	public LoginAsyncTask(Context context, LoginAsyncTaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onTaskStart();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(LoginAsyncTaskResult result) {
		try{
			// Any exception here, such as when the result carries no email, is ignored so the
			// listener still receives the result.
			result.setEmail(result.getEmail().toLowerCase());
		}catch(Exception e){
		}
		if (listener != null) {
			listener.onTaskFinish(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected LoginAsyncTaskResult doInBackground(LoginAsyncTaskParams... params) {
		LoginAsyncTaskResult loginAsyncTaskResult = new LoginAsyncTaskResult();
		// A missing params object, email or password skips every server call and reports
		// RESULT_FLAG_NETWORKERROR, the same flag as a real connection failure.
		if(params[0] != null &&
				params[0].getEmail() != null &&
				!params[0].getEmail().isEmpty() && 
				params[0].getPassword() != null &&
				!params[0].getPassword().isEmpty()){
			String _email = params[0].getEmail();
			String _password = params[0].getPassword();
			// Passwords under 64 characters are hashed before use, and longer ones are used as
			// given: a 10-character input is hashed, but a 64-character value goes to the server
			// unchanged.
			if(_password.length() < 64){
				_password = HashUtil.getInstance().testSHA256(_password);
			}
			boolean _autologin = params[0].isAutoLogin();
			int _lang = params[0].getLangID();
			
			boolean _isForceLogin = params[0].isForceLogin();
			
			try {
				String keyCheck = SharedPreferenceUtil.getInstance().getGCMKey(context);
				// With a stored key and no forced login, the server's key for this account
				// decides. A non-empty server key that differs from the stored one returns
				// RESULT_FLAG_ALREADYLOGIN, keeping email, password and auto-login. A null or
				// empty server key goes straight on to login without registering here.
				if(keyCheck != null  && _isForceLogin == false){
					String serverKey = ServerConnectUtil.getInstance().requestGCMKey(_email,  _password);
					if(serverKey != null  && serverKey.equals("") == false){
						if(keyCheck.equals(serverKey) == false){
							loginAsyncTaskResult.setSuccess(false);
							loginAsyncTaskResult.setFlag(RESULT_FLAG_ALREADYLOGIN);
							loginAsyncTaskResult.setAutoLogin(_autologin);
							loginAsyncTaskResult.setEmail(_email);
							loginAsyncTaskResult.setPassword(_password);
							return loginAsyncTaskResult;
						}else{
							// When the keys match, the stored key is registered for this email
							// before login, and a failed registration ends with
							// RESULT_FLAG_NETWORKERROR.
							if(ServerConnectUtil.getInstance().inputRegID_JSON(_email, keyCheck) == false){
								loginAsyncTaskResult.setSuccess(false);
								loginAsyncTaskResult.setFlag(RESULT_FLAG_NETWORKERROR);
								return loginAsyncTaskResult;
							}
						}
					}
				}else{
					// A forced login or a missing stored key registers keyCheck, which may be
					// null, without asking for the server's key first.
					if(ServerConnectUtil.getInstance().inputRegID_JSON(_email, keyCheck) == false){
						loginAsyncTaskResult.setSuccess(false);
						loginAsyncTaskResult.setFlag(RESULT_FLAG_NETWORKERROR);
						return loginAsyncTaskResult;
					}
				}
				
				
				List<PCAgentNetworkInfoDomain> notice = new ArrayList<PCAgentNetworkInfoDomain>();
				// The ArrayList created above is replaced by this return value, and a null return
				// is reported as RESULT_FLAG_LOGINERROR.
				notice = ServerConnectUtil.getInstance().mobileLogin(context, _email, _password, _lang);
				
				if(notice != null){
					// The registration is sent again after the login answer, and only if it
					// succeeds does the result carry RESULT_FLAG_SUCCESS and the agent list.
					if(ServerConnectUtil.getInstance().inputRegID_JSON(_email, keyCheck) == true){
						loginAsyncTaskResult.setFlag(RESULT_FLAG_SUCCESS);
						loginAsyncTaskResult.setSuccess(true);
						loginAsyncTaskResult.setAutoLogin(_autologin);
						loginAsyncTaskResult.setEmail(_email);
						loginAsyncTaskResult.setPassword(_password);
						loginAsyncTaskResult.setResult(notice);
					}
					else{
						loginAsyncTaskResult.setSuccess(false);
						loginAsyncTaskResult.setFlag(RESULT_FLAG_NETWORKERROR);
					}
					
					// Runs after any non-null login answer, even when the registration just above
					// failed.
					VersionCheckManager.getInstance().startSetVersionInfo(context, _email, _password);
				}else{
					loginAsyncTaskResult.setSuccess(false);
					loginAsyncTaskResult.setFlag(RESULT_FLAG_LOGINERROR);
				}
			} catch (Exception e) {
				loginAsyncTaskResult.setSuccess(false);
				loginAsyncTaskResult.setFlag(RESULT_FLAG_NETWORKERROR);
			}
		}else{
			loginAsyncTaskResult.setSuccess(false);
			loginAsyncTaskResult.setFlag(RESULT_FLAG_NETWORKERROR);
		}
		
		return loginAsyncTaskResult;
	}
}
