/*
 * Carries one progress event from FileListGetAsyncTask's background loop to onProgressUpdate. The
 * event code decides which field the receiver reads: nAddCnt for the file-count event, or list for
 * the set-adapter event.
 */
package kr.co.zenrarex.flyingfile.task;

import java.util.List;

import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;

public class FileListGetAsyncTaskProgress {
	private int nAddCnt;
	private int event;
	private List<FileInfoItem_PC> list;
	
	public int getnAddCnt() {
		return nAddCnt;
	}
	public int getEvent() {
		return event;
	}
	public void setEvent(int event) {
		this.event = event;
	}
	public void setnAddCnt(int nAddCnt) {
		this.nAddCnt = nAddCnt;
	}
	public List<FileInfoItem_PC> getList() {
		return list;
	}
	public void setList(List<FileInfoItem_PC> list) {
		this.list = list;
	}
	
}
