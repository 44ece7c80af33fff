package kr.co.zenrarex.webserverfileshare.fileid_realtime;

/**
 * Reply of FileidRealtimeTask: the new file id and the local port the sender listens on for a
 * direct connection from the receiver, or the server's message.
 */
public class Result {

	private boolean isSuccess;
	private String msg;
	private String fileid;
	private int port;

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

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
