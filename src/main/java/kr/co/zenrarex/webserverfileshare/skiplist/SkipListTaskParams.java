package kr.co.zenrarex.webserverfileshare.skiplist;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of SkipListTask: the file id, the language header and the socket buffer size.
 */
public class SkipListTaskParams {

	private String fileid;
	private Language lang;
	private int bufsize = 256 * 1024;

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public Language getLang() {
		return lang;
	}

	public void setLang(Language lang) {
		this.lang = lang;
	}

	public int getBufsize() {
		return bufsize;
	}

	public void setBufsize(int bufsize) {
		this.bufsize = bufsize;
	}
}
