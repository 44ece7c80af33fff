package kr.co.zenrarex.flyingfile.callback;

/**
 * Receives only a boolean outcome; no failure reason is passed.
 */
public interface FileIDTcpConnectCallback {
	
	/**
	 * FileID에 tcp연결이 성공했는지 실패했는지 여부
	 * 
	 * @param retState 연결성공여부 (true는 연결성공, false는 연결실패)
	 */
	public void onConnectTcp(boolean retState);
}
