package kr.co.zenrarex.webserverfileshare.upload;

import java.io.File;
import java.util.List;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of FileUploadTask: the files, the upload URL (the file id is appended as a path segment),
 * the file id, the language header and the socket buffer size.
 */
public class FileUploadTaskParam {

	private List<File> filelist;
	private String url;
	private String fileid;
	private Language lang;
	private int nBufsize = 256 * 1024;

	public FileUploadTaskParam(List<File> filelist, String url, String fileid, Language lang) {
		this.filelist = filelist;
		this.url = url;
		this.fileid = fileid;
		this.lang = lang;
	}

	public List<File> getFilelist() {
		return filelist;
	}

	public void setFilelist(List<File> filelist) {
		this.filelist = filelist;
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
