package kr.co.zenrarex.webserverfileshare.myfilelist;

/**
 * One entry of the reply's "info" array: name, size in bytes and formatted date.
 */
public class MyFileListTaskItem {

	private String name;
	private long filesize;
	private String date_fmt;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(Long filesize) {
		this.filesize = filesize == null ? 0 : filesize.longValue();
	}

	public String getDate_fmt() {
		return date_fmt;
	}

	public void setDate_fmt(String date_fmt) {
		this.date_fmt = date_fmt;
	}
}
