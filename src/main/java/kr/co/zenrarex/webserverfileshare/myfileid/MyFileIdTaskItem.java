package kr.co.zenrarex.webserverfileshare.myfileid;

/**
 * One entry of the reply's "fileid_list": the file id and its formatted date.
 */
public class MyFileIdTaskItem {

	private String fileid;
	private String date_fmt;

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getDate_fmt() {
		return date_fmt;
	}

	public void setDate_fmt(String date_fmt) {
		this.date_fmt = date_fmt;
	}
}
