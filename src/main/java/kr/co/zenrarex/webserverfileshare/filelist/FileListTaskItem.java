package kr.co.zenrarex.webserverfileshare.filelist;

/**
 * One file of a looked-up file id (an entry of the reply's "info" array): its name and size in
 * bytes, in the sender's order.
 */
public class FileListTaskItem {

	private String name;
	private long size;

	public FileListTaskItem() {
	}

	public FileListTaskItem(String name, long size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
