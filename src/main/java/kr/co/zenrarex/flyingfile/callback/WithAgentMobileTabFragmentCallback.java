package kr.co.zenrarex.flyingfile.callback;

/**
 * Category and path changes are reported separately; the category is an int key.
 */
public interface WithAgentMobileTabFragmentCallback {

	/**
	 * 카테고리가 변경될때 호출되는 콜백 함수
	 * 
	 * @param category 카테고리의 대표 키값
	 */
	void onChagnedCategory(int category);

	/**
	 * 경로가 변경될때 호출되는 콜백 함수
	 * 
	 * @param path 변경된 경로
	 */
	void onChangedPath(String path);

	/**
	 * 파일 전송시 dialog를 dismiss 하기 위한 콜백 함수
	 * 
	 */
	void dissmissAllDialog();

}
