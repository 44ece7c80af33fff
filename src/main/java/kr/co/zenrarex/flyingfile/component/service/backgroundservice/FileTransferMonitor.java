package kr.co.zenrarex.flyingfile.component.service.backgroundservice;

/**
 * Answer of BackgroundService.isFileTransferring(Context, Class, FileTransferMonitor): called
 * exactly once, with true while a PC transfer is still running.
 */
public interface FileTransferMonitor {
	void onFileTransferring(boolean isTransferring);
}
