/*
 * Callbacks for the start and the result of the file list task.
 */
package kr.co.zenrarex.webserverfileshare.myfilelist;

public interface MyFileListTaskListener {
	void onMyFileListRequest();
	void onMyFileListResponse(MyFileListTaskResult result);
}
