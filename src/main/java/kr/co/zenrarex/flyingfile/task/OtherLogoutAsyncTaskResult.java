package kr.co.zenrarex.flyingfile.task;

/**
 * true when the server confirmed the logout of the other session.
 */
public class OtherLogoutAsyncTaskResult {
	private boolean success = false;

	public OtherLogoutAsyncTaskResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
