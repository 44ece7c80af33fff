package kr.co.zenrarex.webserverfileshare.fileid_realtime;

import kr.co.zenrarex.webserverfileshare.util.lang.Language;

/**
 * Input of FileidRealtimeTask: the sender's account and push key, the secure flag (one-time id
 * that needs the sender's email to open), the names and sizes of the files to send in order, and
 * optionally the favourite device the files go to (uuid, type, name; all null when the id is for
 * anyone).
 */
public class Params {

	private Language lang;
	private String email;
	private String gcmKey;
	private boolean isSecure;
	private ParamFileInfo fileNames;
	private ParamFileInfo fileSizes;
	private String receiverUUID;
	private String receiverType;
	private String receiverName;
	private boolean isAppend = true;
	private int nBufsize = 256 * 1024;

	public Params(Language lang, String email, String gcmKey, boolean isSecure, ParamFileInfo fileNames, ParamFileInfo fileSizes,
			String receiverUUID, String receiverType, String receiverName) {
		this.lang = lang;
		this.email = email;
		this.gcmKey = gcmKey;
		this.isSecure = isSecure;
		this.fileNames = fileNames;
		this.fileSizes = fileSizes;
		this.receiverUUID = receiverUUID;
		this.receiverType = receiverType;
		this.receiverName = receiverName;
	}

	public Language getLang() {
		return lang;
	}

	public String getEmail() {
		return email;
	}

	public String getGcmKey() {
		return gcmKey;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public ParamFileInfo getFileNames() {
		return fileNames;
	}

	public ParamFileInfo getFileSizes() {
		return fileSizes;
	}

	public String getReceiverUUID() {
		return receiverUUID;
	}

	public String getReceiverType() {
		return receiverType;
	}

	public String getReceiverName() {
		return receiverName;
	}

	/**
	 * Whether the receiver may resume partial files (sent to the server as "append").
	 */
	public boolean isAppend() {
		return isAppend;
	}

	public void setAppend(boolean isAppend) {
		this.isAppend = isAppend;
	}

	public int getnBufsize() {
		return nBufsize;
	}

	public void setnBufsize(int nBufsize) {
		this.nBufsize = nBufsize;
	}
}
