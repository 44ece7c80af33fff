/*
 * Holds the input of a real-time status request: an account email and Language, both set only by
 * the constructor, and a buffer size that can still be changed.
 */
package kr.co.zenrarex.webserverfileshare.status_realtime;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of StatusRealtimeTask: the signed-in account and the language header.
 */
public class StatusRealtimeTaskParams {

	private String email;
	private Language lang;
	/**
	 * 256 * 1024 = 262144 bytes, unless setnBufsize replaces it before use.
	 */
	private int nBufsize = 256 * 1024;

	public StatusRealtimeTaskParams(String email, Language lang) {
		this.email = email;
		this.lang = lang;
	}

	public String getEmail() {
		return email;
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
