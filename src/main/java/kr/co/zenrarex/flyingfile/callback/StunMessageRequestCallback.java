package kr.co.zenrarex.flyingfile.callback;

import java.net.DatagramSocket;

import kr.co.zenrarex.flyingfile.rudp.stun.PublicEndPoint;

/**
 * 
 * STUN 메시지 요청에 대응하기 위한 콜백 인터페이스
 *
 */
public interface StunMessageRequestCallback {
	
	/**
	 * 
	 * STUN Binding Request 패킷을 발송하기 위한 소켓을 서비스로 전달하기 위한 메소드
	 * 
	 * @param socket 요청할 STUN 공인 IP Binding 소켓 
	 * @param protocol 프로토콜 구분값
	 * @param connectEP 연결할 공인 엔드포인트
	 */
	void onRequestStunDatagram(DatagramSocket socket, int protocol, PublicEndPoint connectEP);
}
