package kr.co.zenrarex.flyingfile.callback;

/**
 * 
 * 다중 파일 삭제에 대한 결과를 받아오는 callback
 *
 */
public interface FileSwipeCompleteCallback {

	/**
	 * 
	 * 다중 파일 삭제 완료 결과 callback method
	 * 
	 * @param deleteResult 파일 삭제 성공 count
	 */
	void onDeleteComplete(int deleteResult);
}
