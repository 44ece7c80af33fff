package kr.co.zenrarex.flyingfile.rudp.stun;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

import kr.co.zenrarex.flyingfile.rudp.RUDPSocket;

public interface IStunClient {
	
	/** STUN 서버 호스트명 **/
	public static final String STUNSERVER_HOST = "relay.example";
	
	/** STUN 서버 포트 **/
	public static final int STUNSERVER_PORT = 8080;
	
	/** 패킷을 전송할 UDP 소켓버퍼사이즈**/
	public static final int SIZE_OF_UDPBUFFERSIZE = 60000;
	
	/** 기기 고유식별자 (UUID) 크기 **/
	public static final int SIZE_OF_DEVICEUUID = 64;
	
	/** IP 주소 크기 **/
	public static final int SIZE_OF_ADDRESS = 4;
	
	/** 포트 크기 **/
	public static final int SIZE_OF_PORT = 2;
	
	/** CRC32 체크섬 크기 **/
	public static final int SIZE_OF_CRC32 = 8;
	
	/** 메시지 패킷 수신 타입 **/
	public static final int TYPE_RECV_MESSAGEPACKET = 0x01;
	
	/** 더미 패킷 수신 타입 **/
	public static final int TYPE_RECV_DUMMYPACKET = 0x02;
	
	/** WEBSOCKET 타입 **/
	public static final int TYPE_RECV_WEBSOCKET = 0x03;

	/** STUN 타입 **/
	public static final int TYPE_RECV_STUN = 0x04;
	
	/** Key 값 반환 **/
	public String getKey();
	
	/** Public UDP 소켓 반환**/
	public DatagramSocket getPublicSocket();
	
	/**
	 * Returns null when hole punching does not finish before the timeout.
	 */
	public RUDPSocket connectRUDP(String targetKey) throws IOException; 

	/**
	 * 타임아웃 값 반환
	 * @return
	 */
	public int getTimeout();
	
	/**
	 * Stun 클라이언트 자원 폐기
	 */
	public void close();
	
	/**
	 * 연결
	 * 
	 *	@param requestKey 연결할 클라이언트 Key
	 * 	@return 연결 소켓, 실패시 null
	 */
	public DatagramSocket connectUDP(String requestKey)throws SocketException;
}
