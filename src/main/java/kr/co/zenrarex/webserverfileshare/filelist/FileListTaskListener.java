package kr.co.zenrarex.webserverfileshare.filelist;

/**
 * Callbacks of FileListTask on the UI thread; onResponse receives null when the request or the
 * reply parsing failed.
 */
public interface FileListTaskListener {
	public void onRequest();
	public void onResponse(FileListTaskResult result);
}
