package kr.co.zenrarex.webserverfileshare.fileiddel_realtime;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of FileidDel_RealtimeTask: the real-time file id to drop, the language header and the
 * socket buffer size.
 */
public class FileidDel_RealtimeTaskParams {

	private String fileid;
	private Language lang;
	private int nBufsize = 256 * 1024;

	public FileidDel_RealtimeTaskParams(String fileid, Language lang) {
		this.fileid = fileid;
		this.lang = lang;
	}

	public String getFileid() {
		return fileid;
	}

	public Language getLang() {
		return lang;
	}

	public int getnBufsize() {
		return nBufsize;
	}

	public void setnBufsize(int nBufsize) {
		this.nBufsize = nBufsize;
	}
}
