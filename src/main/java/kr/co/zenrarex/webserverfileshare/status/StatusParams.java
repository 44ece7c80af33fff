/*
 * Holds the inputs of an account's storage status request as mutable fields read through the
 * getters; the constructor sets all of them except the buffer size, which starts at 262144 bytes
 * (256 * 1024).
 */
package kr.co.zenrarex.webserverfileshare.status;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of StatusTask: the status URL, the account's email and password, the language header and
 * the socket buffer size.
 */
public class StatusParams {

	private String url;
	private String email;
	private String password;
	private Language lang;
	/**
	 * Not taken by the constructor; only setnBufsize changes it, and it must be set before the
	 * task reads it.
	 */
	private int nBufsize = 256 * 1024;

	public StatusParams(String url, String email, String password, Language lang) {
		this.url = url;
		this.email = email;
		this.password = password;
		this.lang = lang;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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
