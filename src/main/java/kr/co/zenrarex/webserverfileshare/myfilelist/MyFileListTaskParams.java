package kr.co.zenrarex.webserverfileshare.myfilelist;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of MyFileListTask: the base URL (the file id is appended as a path segment), the file id,
 * the account's email and password, the language header and the socket buffer size.
 */
public class MyFileListTaskParams {

	private String url;
	private String fileid;
	private String email;
	private String password;
	private Language lang;
	private int nBufsize = 256 * 1024;

	public MyFileListTaskParams(String url, String fileid, String email, String password, Language lang) {
		this.url = url;
		this.fileid = fileid;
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

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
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
