package kr.co.zenrarex.webserverfileshare.filelist;

import java.util.List;

/**
 * Reply of a file-id look-up. On success: the files, the relay host to download from (null for
 * the main server), whether the id is a real-time one, whether partial files may be resumed, the
 * sender's device type, and the sender's address and port for a direct connection (null when
 * none). On failure: the server's message, and whether the id is a secure one that needs the
 * sender's email.
 */
public class FileListTaskResult {

	private boolean isSuccess;
	private String msg;
	private String fileId;
	private List<FileListTaskItem> info;
	private String host;
	private boolean isRealtime;
	private boolean isAppend;
	private int senderdevicetype;
	private String ip;
	private String port;
	private boolean isServer;
	private boolean isSecure;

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

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public List<FileListTaskItem> getInfo() {
		return info;
	}

	public void setInfo(List<FileListTaskItem> info) {
		this.info = info;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean isRealtime() {
		return isRealtime;
	}

	public void setRealtime(boolean isRealtime) {
		this.isRealtime = isRealtime;
	}

	public boolean isAppend() {
		return isAppend;
	}

	public void setAppend(boolean isAppend) {
		this.isAppend = isAppend;
	}

	public int getSenderdevicetype() {
		return senderdevicetype;
	}

	public void setSenderdevicetype(int senderdevicetype) {
		this.senderdevicetype = senderdevicetype;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * True when the receiver must not connect to the sender itself (the sender connects, or the
	 * relay is used).
	 */
	public boolean isServer() {
		return isServer;
	}

	public void setServer(boolean isServer) {
		this.isServer = isServer;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}
}
