/*
 * Holds a received RUDPPacket with the host and port it came from, so the receive queue can pass
 * the sender to the session handlers.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;

public class ReceiveMessage implements Message {
	
	private String host;
	private int port;
	private RUDPPacket data;
	
	public ReceiveMessage(String host, int port, RUDPPacket packet) {
		this.host = host;
		this.port = port;
		data = packet;
	}

	public RUDPPacket getData() {
		return data;
	}
	
	public void setData(RUDPPacket data) {
		this.data = data;
	}

	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
}
