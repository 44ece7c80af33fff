/*
 * Callbacks FileUploadTask makes through onProgressUpdate for progress, finish and error.
 */
package kr.co.zenrarex.webserverfileshare.upload;

public interface FileUploadTaskListener {
	public void onTotalProgress(String FileName, int idx, long current, long total);
	public void onTotalFinish(int idx, long nSentSize);
	public void onTotalError(String FileName, int idx, long current, long total);
}
