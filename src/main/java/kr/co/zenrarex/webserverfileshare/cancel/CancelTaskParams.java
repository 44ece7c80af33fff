package kr.co.zenrarex.webserverfileshare.cancel;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of CancelTask: the file id whose transfer is cancelled and the language header.
 */
public class CancelTaskParams {

	private String fileid;
	private Language lang;
	private int nBufsize = 256 * 1024;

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
