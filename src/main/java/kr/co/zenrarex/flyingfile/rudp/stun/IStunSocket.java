package kr.co.zenrarex.flyingfile.rudp.stun;

import java.io.IOException;

/**
 * With sendConn(true), StunClient repeats the CONN every 3 seconds on its own Timer.
 */
public interface IStunSocket {
	
	/**
	 * SYN 패킷 전송
	 * 타 클라이언트와 연결 하기 위해 SYN 패킷을 전송한다
	 */
	public void sendSYN()throws IOException;
	
	/**
	 * CONN 패킷 전송
	 * @param isRepeat true(살아있는 동안 3초간격 반복), false(1회전송)
	 */
	public void sendConn(boolean isRepeat)throws IOException;
	
	/**
	 * CONN ACK패킷 전송
	 */
	public void sendConnACK() throws IOException;
}
