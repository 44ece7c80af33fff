/*
 * Ends the server-side login for an account. doInBackground first fetches the account's server GCM
 * key with the given email and password, then sends a logout request for that key and logs the
 * outcome. The boolean result goes to the listener on the UI thread.
 */
package kr.co.zenrarex.flyingfile.task;

import android.os.AsyncTask;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;

public class OtherLogoutAsyncTask extends AsyncTask<OtherLogoutAsyncTaskParams, OtherLogoutAsyncTaskProgress, OtherLogoutAsyncTaskResult>{
	

	private OtherLogoutAsyncTaskListener listener = null;
	
	public OtherLogoutAsyncTask(OtherLogoutAsyncTaskListener listener) {
		this.listener = listener;
	}
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	    
    @Override
    protected void onPostExecute(OtherLogoutAsyncTaskResult result) {
    	// The listener must be non-null, because it is called here without a check.
    	listener.onResult(result);
        super.onPostExecute(result);
    }
    
	@Override
	protected OtherLogoutAsyncTaskResult doInBackground(OtherLogoutAsyncTaskParams... params) {
		boolean isSuccess = false;
		
		String email = params[0].getEmail();
		String pw = params[0].getPassword();


		String serverSymnKey = ServerConnectUtil.getInstance().requestGCMKey(email, pw);
        isSuccess = ServerConnectUtil.getInstance().requestLogout(serverSymnKey);
       
        Log.i("로그아웃 시키자 : " + "isSuccess : " + isSuccess);
		
        OtherLogoutAsyncTaskResult result = new OtherLogoutAsyncTaskResult(isSuccess);

		return result;
	}
}
