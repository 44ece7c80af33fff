package kr.co.zenrarex.webserverfileshare.multidownload;

/**
 * Callbacks of MultidownloadTask, all on the UI thread. Every run ends with exactly one of
 * onMultiDownloadFinish or onMultiDownloadError.
 */
public interface MultidownloadTaskListener {

	/**
	 * @param nTotalTransferSize sum of the sizes of the files to receive
	 */
	public void onMultiDownloadStart(long nTotalTransferSize);

	/**
	 * @param strPath local path of a file whose bytes all arrived
	 */
	public void onMultiDownloadFileComplete(String strPath);

	public void onMultiDownloadProgress(String strFileName, int nIdx, int nTotalFileCnt, long nCurrentTransferSize, long nTotalTransferSize);

	public void onMultiDownloadFinish(String strFileName, int nIdx, int nTotalFileCnt, long nCurrentTransferSize, long nTotalTransferSize, int nJumpFileCnt);

	/**
	 * @param strCode          one of MultidownloadTask.PROGRESS_ERROR_*, a JSON text {"code":..,"msg":..}
	 *                         for an HTTP status other than 200, or another exception message
	 * @param isForceShutdown  true when the user cancelled the transfer
	 * @param strPath          local path of the file being written when the error happened
	 * @param nJumpFileCnt     files skipped because they were already complete
	 */
	public void onMultiDownloadError(String strCode, boolean isForceShutdown, String strPath, int nJumpFileCnt);
}
