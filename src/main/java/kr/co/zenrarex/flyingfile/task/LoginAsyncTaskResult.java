package kr.co.zenrarex.flyingfile.task;

import java.util.List;

import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;

/**
 * Output of LoginAsyncTask. flag is one of LoginAsyncTask.RESULT_FLAG_*. email, password and
 * autoLogin are set on success and on RESULT_FLAG_ALREADYLOGIN; the password is then the hashed
 * value that was sent to the server. result is the agent list of the sign-in reply (success only).
 */
public class LoginAsyncTaskResult {
	private boolean success = false;
	private int flag = 0;
	private boolean autoLogin = false;
	private String email = null;
	private String password = null;
	private List<PCAgentNetworkInfoDomain> result = null;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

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

	public List<PCAgentNetworkInfoDomain> getResult() {
		return result;
	}

	public void setResult(List<PCAgentNetworkInfoDomain> result) {
		this.result = result;
	}
}
