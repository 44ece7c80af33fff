package kr.co.zenrarex.flyingfile.callback;

/**
 * 
 * UI Activity (FlyingFileActivity)에 전송 상태가 네트워크 및 PC Agent로 부터 불가능하거나 원활하지 않다는 메시지를 전송하기 위한 콜백
 *
 */
public interface SequenceMonitorCallback {
	
	/**
	 * 
	 * @param isPCAgentConnect 현재 PC Agent를 연결한 웹 소켓이 확인 메시지와 함께 연결 연장이 되었는지 되지 않았는지
	 */
	void onStatus(boolean isPCAgentConnect);
	
}
