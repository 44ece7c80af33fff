package kr.co.zenrarex.flyingfile.callback;

import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.job.FileSendJobRequestMobile;

/**
 * In onFileAppendSend, appendLength is the byte count of this part, and isFinish marks the last
 * append for that item.
 */
public interface WithAgentMobileTabModelCallback {

	/**
	 * 
	 * 모바일에서 업로드를진행 하려하나 이미 존재하는 경우
	 * 
	 */
	public void onAlreadyFileTransfer();

	/**
	 * 모바일에서 업로드 진행시에 fragment에 paranet activity를 통해 이벤트 핸들러를 전달하기 위한 콜백
	 * 
	 */
	
	public void onStartFileUploadOnMobile();

	/**
	 * 모바일에서 업로드 진행시 스레드가 아닌곳에서 수행하기 위해 호출되는 콜백
	 * 
	 * @param backgroundService
	 * @param sendJob
	 * @param item
	 * @param appendLength
	 * @param isFinish
	 */
	public void onFileAppendSend(BackgroundService backgroundService, FileSendJobRequestMobile sendJob, FileItem item,
			long appendLength, boolean isFinish);
}
