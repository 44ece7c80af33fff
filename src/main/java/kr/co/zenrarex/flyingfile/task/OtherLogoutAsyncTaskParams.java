package kr.co.zenrarex.flyingfile.task;

/**
 * The account whose other session is to be signed out. The password is passed on as given (the
 * callers hand over the hashed value from LoginAsyncTaskResult).
 */
public class OtherLogoutAsyncTaskParams {
	private String email = null;
	private String password = null;

	public OtherLogoutAsyncTaskParams(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}
}
