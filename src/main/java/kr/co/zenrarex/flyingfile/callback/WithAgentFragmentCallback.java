package kr.co.zenrarex.flyingfile.callback;

/**
 * PC-connection events for the fragment. Start and finish methods come in pairs that bracket each
 * transfer phase, and the boolean arguments report the mobile-side result.
 */
public interface WithAgentFragmentCallback {

	/**
	 * 웹 서버로 부터 PC를 연결해 지우라는 명령이 내려왔을때 해당 명령을 수행하기 위한 콜백
	 * 
	 */
	void onCloseMessageSocket();

	/**
	 * PC와 연결이 되었을때 이를 UI Activity로 부터 알리기 위한 콜백 함수
	 * 
	 */
	void onConnected();

	/**
	 * PC로 부터 파일 전송이 발생했음을 알리는 콜백함수
	 * 
	 * @param path 전송 중인 파일 경로
	 */
	void onFileTransferringPC(String path);

	/**
	 * Opens the file-list upload phase that onFinishFileListUploadOnPC closes.
	 */
	void onStartFileListUploadOnPC();

	/**
	 * 마지막 파일이 pc로 부터 끊김
	 */
	void onFinishFileListUploadOnPC();
	
	/**
	 * PC로 부터 파일 전송이 발생했음을 알리는 콜백함수
	 * 
	 */
	void onStartFileUploadOnPC();
	
	/**
	 * PC로 부터 파일 전송이 끊김을 알리는 콜백함수
	 * 
	 */
	void onFinishFileUploadOnPC();

	void onStartFileUploadOnMobile();

	void onFinishFileUploadOnMobile(boolean result);
	
	void onStartFileDownloadOnMobile();
	
	void onFinishFileDownloadOnMobile(boolean result);
	
	void onPCStorageFull();
	
	void onFinishFilelistSend();
	
	void onStartFilelistSend();
	
	void onStartFileDownloadOnAgent();
	
	void onFinishFileDownloadOnAgent();

	void onRenameFileFromPC(String folderPath, String newFilename);
	
	void onCreateFolderFromPC(String folderPath);
	
	void onDeleteFromPC(String filename);
}
