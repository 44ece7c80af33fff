package kr.co.zenrarex.webserverfileshare;

/**
 * Process-wide flag telling whether a file-id transfer (send, upload or download through the web
 * server) is running, so that only one such transfer runs at a time and the PC jobs and push
 * handler can refuse new work meanwhile.
 */
public class FileStorageTransfer {

	private static FileStorageTransfer instance = null;

	public static synchronized FileStorageTransfer getInstance() {
		if (instance == null) {
			instance = new FileStorageTransfer();
		}
		return instance;
	}

	private volatile boolean isUseFileTransfer = false;

	private FileStorageTransfer() {
	}

	public boolean isUseFileTransfer() {
		return isUseFileTransfer;
	}

	public void setUseFileTransfer(boolean isUseFileTransfer) {
		this.isUseFileTransfer = isUseFileTransfer;
	}
}
