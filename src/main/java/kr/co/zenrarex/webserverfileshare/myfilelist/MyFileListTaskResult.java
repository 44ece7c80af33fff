package kr.co.zenrarex.webserverfileshare.myfilelist;

import java.util.List;

/**
 * Reply of MyFileListTask: on success the files under the id, otherwise the server's message.
 */
public class MyFileListTaskResult {

	private boolean isSuccess;
	private String msg;
	private List<MyFileListTaskItem> infoList;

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

	public List<MyFileListTaskItem> getInfoList() {
		return infoList;
	}

	public void setInfoList(List<MyFileListTaskItem> infoList) {
		this.infoList = infoList;
	}
}
