package kr.co.zenrarex.webserverfileshare.filelist;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of FileListTask: the sender's email typed in for a secure id (null otherwise), the
 * receiver's own account (may be null), the file id typed in, and the language header.
 */
public class FileListTaskParams {

	private String email;
	private String useremail;
	private String fileid;
	private Language lang;
	private int nBufsize = 256 * 1024;

	public FileListTaskParams(String email, String useremail, String fileid, Language lang) {
		this.email = email;
		this.useremail = useremail;
		this.fileid = fileid;
		this.lang = lang;
	}

	public String getEmail() {
		return email;
	}

	public String getUseremail() {
		return useremail;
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
