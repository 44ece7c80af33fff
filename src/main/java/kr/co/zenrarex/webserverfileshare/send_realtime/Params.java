package kr.co.zenrarex.webserverfileshare.send_realtime;

import java.util.List;
import java.util.Map;

import kr.co.zenrarex.flyingfile.domain.FFFile;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of SendTask. host is the relay host to POST to ("https://host/send/fileid"); an empty host
 * (or "null") selects the direct socket path. skipList maps a file index to the bytes the receiver
 * already has.
 */
public class Params {

	private Language lang;
	private String email;
	private String fileid;
	private List<FFFile> filelist;
	private String host;
	private long totalsize;
	private int nBufsize = 256 * 1024;
	private Map<Integer, Long> skipList = null;

	public Params(Language lang, String email, String fileid, List<FFFile> filelist, String host, long totalsize) {
		this.lang = lang;
		this.email = email;
		this.fileid = fileid;
		this.filelist = filelist;
		this.host = host;
		this.totalsize = totalsize;
	}

	public Language getLang() {
		return lang;
	}

	public String getEmail() {
		return email;
	}

	public String getFileid() {
		return fileid;
	}

	public List<FFFile> getFilelist() {
		return filelist;
	}

	public String getHost() {
		return host;
	}

	public long getTotalsize() {
		return totalsize;
	}

	public int getnBufsize() {
		return nBufsize;
	}

	public void setnBufsize(int nBufsize) {
		this.nBufsize = nBufsize;
	}

	public Map<Integer, Long> getSkipList() {
		return skipList;
	}

	public void setSkipList(Map<Integer, Long> skipList) {
		this.skipList = skipList;
	}
}
