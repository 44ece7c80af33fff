package kr.co.zenrarex.flyingfile.callback;

import kr.co.zenrarex.flyingfile.component.handler.WifiDirectFileExplorerHandler;
import kr.co.zenrarex.flyingfile.domain.WifiDirectFileSendDomain;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectFileTransferStatus;

/**
 * 
 * WifiDirectReceiveThread 내부적으로 발생되는 이벤트에 대해 파일 전송 이벤트에 대한 정보를 외부로 전달할 수 있도록 하는 callback
 *
 */
public interface WifiDirectReceiveThreadCallback {

	/**
	 * 수신 스레드에서 이벤트가 발생했을때 호출되는 callback method
	 * 
	 * @param cmd 이벤트 명령
	 * @param socket 소켓 구분값
	 */
	void onEvent(int cmd, int socket, WifiDirectFileSendDomain filelist, WifiDirectFileExplorerHandler mFileExplorerHandler, WifiDirectFileTransferStatus status);
	
	/**
	 * Gives the total bytes written so far and the file's list position when more file data is
	 * needed.
	 */
	void onNeedFileAppend(long totalWriteSize, int position);
	
	/**
	 * isWriteFailed separates a local write failure from other errors on that socket.
	 */
	void onError(int socket, boolean isWriteFailed);
	
	void onExit();
}
