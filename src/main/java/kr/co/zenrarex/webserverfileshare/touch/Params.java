package kr.co.zenrarex.webserverfileshare.touch;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of TouchTask: the file id to poll, the language header and the socket buffer size.
 */
public class Params {

	private String fileid;
	private Language lang;
	private int nBufsize = 256 * 1024;

	public Params(String fileid, Language lang) {
		this.fileid = fileid;
		this.lang = lang;
	}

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

	public int getnBufsize() {
		return nBufsize;
	}

	public void setnBufsize(int nBufsize) {
		this.nBufsize = nBufsize;
	}
}
