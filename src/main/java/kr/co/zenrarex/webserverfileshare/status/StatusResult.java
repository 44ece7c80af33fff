package kr.co.zenrarex.webserverfileshare.status;

/**
 * Reply of StatusTask: the bytes used and the quota in bytes, or the server's message.
 */
public class StatusResult {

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

	public void setUsed(Long used) {
		this.used = used == null ? 0 : used.longValue();
	}

	public long getMax() {
		return max;
	}

	public void setMax(Long max) {
		this.max = max == null ? 0 : max.longValue();
	}
}
