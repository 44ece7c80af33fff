package kr.co.zenrarex.flyingfile.task;

/**
 * Input of LoginAsyncTask. The password may be plain or already a SHA-256 hex string (64
 * characters): LoginAsyncTask hashes only values shorter than 64 characters. langID is the web
 * index from Common.functionGetLocale (1042 Korean, 1041 Japanese, 0 otherwise).
 */
public class LoginAsyncTaskParams {
	private String email = null;
	private String password = null;
	private boolean autoLogin = false;
	/**
	 * true skips the stored-push-key comparison that reports "already signed in elsewhere".
	 */
	private boolean forceLogin = false;
	private int langID = 0;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isForceLogin() {
		return forceLogin;
	}

	public void setForceLogin(boolean forceLogin) {
		this.forceLogin = forceLogin;
	}

	public int getLangID() {
		return langID;
	}

	public void setLangID(int langID) {
		this.langID = langID;
	}
}
