/*
 * Callbacks SendTask makes on the UI thread for start, per-file progress and completion, finish or
 * error with skipped-file count, and bytes logged.
 */
package kr.co.zenrarex.webserverfileshare.send_realtime;

public interface SendTaskListener {

	public void onSendRequest(long totalSize);
	public void onSendProgress(int idx, long progress, long totalSize, String currentFile);
	public void onOneFileComplete(int idx, long progress, long totalSize, String currentFile);
	public void onSendFinish(int jumpCnt);
	public void onSendError(int jumpCnt);
	public void onServerLog(boolean isDirect, long totalSize);
}
