package kr.co.zenrarex.webserverfileshare.status_realtime;

/**
 * Reply of StatusRealtimeTask: the bytes the account has in use and its quota in bytes, or the
 * server's message.
 */
public class StatusRealtimeTaskResult {

	private boolean isSuccess;
	private String msg;
	private long used;
	private long max;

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

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
	}
}
