package kr.co.zenrarex.webserverfileshare.skiplist;

import java.util.Map;

/**
 * Reply of SkipListTask. itemList maps a file index to the bytes the receiver already has; it is
 * null when the receiver has none or the request failed.
 */
public class SkipListTaskResult {

	private boolean isSuccess;
	private String msg;
	private Map<Integer, Long> itemList = null;

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Map<Integer, Long> getItemList() {
		return itemList;
	}

	public void setItemList(Map<Integer, Long> itemList) {
		this.itemList = itemList;
	}
}
