package kr.co.zenrarex.flyingfile.adapter.callback;

/**
 * totalCnt counts only the transferable files, not every file listed.
 */
public interface FileListCheckedChangeCallback {
	
	/**
	 * 
	 * 체크상태에 변경이 일어날때 호출되는 콜백
	 * 
	 * @param totalChecked 선택한 체크 개수
	 * @param totalCnt 파일리스트 중 전송가능한 전체 개수
	 * @param totalFileSize 선택한 파일 크기 
	 */
	void onCheckedChange(int totalChecked, int totalCnt, long totalFileSize);
}
