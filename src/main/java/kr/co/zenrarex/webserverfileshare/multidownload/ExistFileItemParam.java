package kr.co.zenrarex.webserverfileshare.multidownload;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files the receiver already has, by index in the sender's file list, with the bytes present.
 * getParam() gives them as "index:size|index:size", the form sent to the server as "existfiles"
 * and to a directly connected sender, and parsed back by SendTask.
 */
public class ExistFileItemParam {

	private final Map<Integer, Long> skipList = new LinkedHashMap<Integer, Long>();
	private final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
	private boolean isResumDownload = false;

	/**
	 * @param name   file name, kept for display only
	 * @param index  index of the file in the sender's list
	 * @param length bytes already on disk
	 */
	public void addFilePointer(String name, int index, long length) {
		skipList.put(index, length);
		names.put(index, name);
	}

	public Map<Integer, Long> getSkipList() {
		return skipList;
	}

	public String getName(int index) {
		return names.get(index);
	}

	public boolean isResumDownload() {
		return isResumDownload;
	}

	public void setResumDownload(boolean isResumDownload) {
		this.isResumDownload = isResumDownload;
	}

	/**
	 * "index:size" pairs joined by "|", for example "0:100|2:40"; empty when there are none.
	 */
	public String getParam() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Long> e : skipList.entrySet()) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.toString();
	}
}
