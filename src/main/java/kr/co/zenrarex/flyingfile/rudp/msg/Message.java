/*
 * Wraps a packet as it passes through the message queues. The TYPE constants label send messages
 * so SendMessageQueue knows how to send each one and whether to track it for URG re-sending.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;

public interface Message {
	
	public static final int TYPE_DATA = 0x01;
	
	public static final int TYPE_ACK = 0x02;
	
	public static final int TYPE_SYN = 0x03;
	
	public static final int TYPE_SYNACK = 0x04;
	
	public static final int TYPE_URG = 0x05;
	
	public static final int TYPE_URG_RE = 0x06;
	
	public static final int TYPE_FIN = 0x07;

	public RUDPPacket getData();	
}
