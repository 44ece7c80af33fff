/*
 * Receives the logout outcome from OtherLogoutAsyncTask on the UI thread.
 */
package kr.co.zenrarex.flyingfile.task;

public interface OtherLogoutAsyncTaskListener {
	public void onResult(OtherLogoutAsyncTaskResult result);
}
