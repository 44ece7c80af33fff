package kr.co.zenrarex.flyingfile.adapter.callback;

/**
 * onStartLoadFilelist fires first; onFinishLoadFilelist then gives the directory and file count.
 */
public interface FilelistSetCallback {
	
	/**
	 * 
	 * 파일목록 로드가 완료된 이후 호출되는 콜백
	 * 
	 */
	void onFinishLoadFilelist(String currentDir, int fileCnt);
	
	
	/**
	 * 
	 * 파일목록 로딩이 시작될때 호출되는 콜백
	 * 
	 */
	void onStartLoadFilelist();
}
