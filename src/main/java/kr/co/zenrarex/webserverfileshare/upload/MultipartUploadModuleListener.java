package kr.co.zenrarex.webserverfileshare.upload;

import java.io.File;

/**
 * Callbacks of MultipartUploadModule, called on the uploading thread. file may be null in onError
 * when no file had started.
 */
public interface MultipartUploadModuleListener {
	public void onProgress(File file, long sentSize, long totalSize);
	public void onFinish(File file, long sentSize);
	public void onError(File file, long sentSize, long totalSize);
}
