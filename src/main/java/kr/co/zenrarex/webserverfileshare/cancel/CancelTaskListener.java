package kr.co.zenrarex.webserverfileshare.cancel;

/**
 * Optional callback of CancelTask on the UI thread: true when the server answered "Success".
 */
public interface CancelTaskListener {
	public void onCancelResponse(boolean isSuccess);
}
