package kr.co.zenrarex.flyingfile.callback;

/**
 * 
 * UDP 패킷을 보내기 위한 factory 클래스에 대한 콜백
 *
 */
public interface UDPMessageRequestFactoryCallback {
	
	/**
	 * 
	 * 약속된 UDP 패킷을 발송하기 위한 메소드
	 * 
	 */
	void onRequestPacketSend();
}
