package kr.co.zenrarex.webserverfileshare.upload;

import java.io.File;

/**
 * One progress update of FileUploadTask. flag is 111 (progress), 222 (finished) or 333 (error);
 * total and current are byte counts over all files, idx the index of the current file.
 */
public class FileUploadTaskProgress {

	private int flag;
	private long total;
	private long current;
	private int idx;
	private File file;

	public FileUploadTaskProgress(int flag, long total, long current, int idx, File file) {
		this.flag = flag;
		this.total = total;
		this.current = current;
		this.idx = idx;
		this.file = file;
	}

	public int getFlag() {
		return flag;
	}

	public long getTotal() {
		return total;
	}

	public long getCurrent() {
		return current;
	}

	public int getIdx() {
		return idx;
	}

	public File getFile() {
		return file;
	}
}
