package kr.co.zenrarex.webserverfileshare.myfileid;

import java.util.List;

/**
 * Reply of MyFileidTask: on success the account's file ids, otherwise the server's message.
 */
public class MyFileidTaskResult {

	private boolean isSuccess;
	private String msg;
	private List<MyFileIdTaskItem> tokens;

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<MyFileIdTaskItem> getTokens() {
		return tokens;
	}

	public void setTokens(List<MyFileIdTaskItem> tokens) {
		this.tokens = tokens;
	}
}
