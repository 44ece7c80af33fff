package kr.co.zenrarex.webserverfileshare.multidownload;

import java.util.List;

import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskItem;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of MultidownloadTask: the download URL (".../multifiledownload/{fileid}"), the buffer
 * size, the receiver's account (sent as "myemail", may be null), the files to receive in the
 * sender's order, the local folder, the global resume offset, the file id, the language header,
 * the relay host, whether the id is a real-time one, and the files already present locally.
 */
public class MultidownloadTaskParams {

	private String url;
	private int bufsize;
	private String myemail;
	private List<FileListTaskItem> itemlist;
	private String recvpath;
	private long offset;
	private String fileid;
	private Language lang;
	private String host;
	private boolean isRealtime;
	private ExistFileItemParam existFiles;

	public MultidownloadTaskParams(String url, int bufsize, String myemail, List<FileListTaskItem> itemlist, String recvpath, long offset,
			String fileid, Language lang, String host, boolean isRealtime, ExistFileItemParam existFiles) {
		this.url = url;
		this.bufsize = bufsize;
		this.myemail = myemail;
		this.itemlist = itemlist;
		this.recvpath = recvpath;
		this.offset = offset;
		this.fileid = fileid;
		this.lang = lang;
		this.host = host;
		this.isRealtime = isRealtime;
		this.existFiles = existFiles;
	}

	public String getUrl() {
		return url;
	}

	public int getBufsize() {
		return bufsize;
	}

	public String getMyemail() {
		return myemail;
	}

	public List<FileListTaskItem> getItemlist() {
		return itemlist;
	}

	public String getRecvpath() {
		return recvpath;
	}

	public long getOffset() {
		return offset;
	}

	public String getFileid() {
		return fileid;
	}

	public Language getLang() {
		return lang;
	}

	public String getHost() {
		return host;
	}

	public boolean isRealtime() {
		return isRealtime;
	}

	public ExistFileItemParam getExistFiles() {
		return existFiles;
	}
}
