package kr.co.zenrarex.flyingfile.callback;

/**
 * Network changes and PC state resets both arrive from the main activity.
 */
public interface WithAgentHomeFragmentCallback {

	/**
	 * 네트워크가 변화 했음을 main activity로 부터 알리기 위한 콜백함수
	 * 
	 */
	public void onNetworkStateChange();

	/**
	 * 연결될 PC의 상태정보를 초기화 하기 위한 콜백
	 * 
	 * @param retState 0이면 연결끊어짐
	 */
	public void onConnectPCInformation(int retState);

}
