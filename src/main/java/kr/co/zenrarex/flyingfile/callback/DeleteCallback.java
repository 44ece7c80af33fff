package kr.co.zenrarex.flyingfile.callback;

/**
 * Progress is reported as an object uid rather than a count or percentage.
 */
public interface DeleteCallback {

	/**
	 * 
	 * 선택한 파일이 삭제되는 진행상황이 필요할때
	 * 
	 */
	void onProgressDelete(int retObjuid);
}
