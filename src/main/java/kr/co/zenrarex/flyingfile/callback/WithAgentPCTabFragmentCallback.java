package kr.co.zenrarex.flyingfile.callback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.List;

import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.job.FileReceiveJobRequestMobile;

/**
 * Download-request events from the mobile side, plus selection totals for the transfer info panel.
 * The two onChangedFileListTotalState overloads differ: one passes count and size, the other
 * carries no values. onFilelistRequestAbleCancel takes a single char category key.
 */
public interface WithAgentPCTabFragmentCallback {

	/**
	 * 
	 * 모바일로 부터 다운로드가 진행중임을 의미하는 콜백함수
	 * 
	 */
	public void onFileRequestStart();

	/**
	 * 모바일에서 에러가 난경우
	 * 
	 */
	public void onFileRequestError();

	/**
	 * 
	 * 모바일로부터 다운로드가 현재 얼만큼 진행되고있는지에 대한 콜백함수
	 * 
	 * @param progressByte
	 */
	public void onFileRequestProgress(int progressByte);

	/**
	 * 
	 * 모바일로부터 다운로드가 시작되어 안내메시지를 출력해주기위한 콜백함수
	 * 
	 * @param information
	 */
	public void onFileRequestInformation(String information);

	/**
	 * 
	 * 모바일로부터 다운로드가 끝났을때 이벤트를 리스너를 받는 콜백함수
	 * 
	 */
	public void onFileRequestFinish();

	/**
	 * 
	 * 네트워크 상태에 따라 다운로드 및 업로드의 속도에 의해 fileInfoItem_PC객체를 리프래쉬 해야할 경우를 대비한 콜백
	 * 
	 * @param list
	 */
	public void onFileRequestChunk(List<FileInfoItem_PC> list);

	/**
	 * 
	 * 모바일로부터 다운로드 요청이 들어와서 전송(다운로드) 과정중 timeout이 발생해서 전송취소가 발생한경우 호출
	 * 
	 */
	public void onFileRequestTimeout();

	/**
	 * 
	 * 파일 리스트 요청을 취소할 수 있는 경우, 대표키 알파벳(file, photo, audio, video, document, download)
	 * PC에서는 categoryName이고,
	 * Mobile에서는 mime-type이다.
	 * @param value 
	 */
	public void onFilelistRequestAbleCancel(char value);

	/**
	 * 현재 탭의 선택한 파일 업로드 개수와 사이즈 정보를 전송 정보가 표시될 수 있는 창으로 출력 요청하기 위한 콜백
	 *
	 * @param fileSessionCount
	 * @param fileSessionFileSize
	 */
	void onChangedFileListSelectedState(int fileSessionCount, long fileSessionFileSize);

	/**
	 * 전체 선택된 업로드 파일 개수와 사이즈 정보를 전송 정보가 표시될 수 있는 창으로 출력 요청하기 위한 콜백
	 *
	 * @param totalCnt 파일 개수
	 * @param totalFileSize 파일 사이즈(리스트 합산)
	 */
	void onChangedFileListTotalState(int totalCnt, long totalFileSize);

	/**
	 * 전체 선택된 업로드 파일 개수와 사이즈 정보를 전송 정보가 표시될 수 있는 창으로 출력 요청하기 위한 콜백
	 *
	 */
	void onChangedFileListTotalState();

	/**
	 * Reports the new current path after navigation in the PC tab.
	 */
	void onChangedPath(String currentPath);

	/** 부분업로드 전송 요청 처리 */
	void onFileAppendReceive(BackgroundService backgroundService, FileReceiveJobRequestMobile receiveJob,
			BufferedOutputStream OutputStream, File destFile, FileInfoItem_PC fileItem, boolean isFinish);
}
