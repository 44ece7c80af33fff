/*
 * Pairs a RUDPPacket with a TYPE constant from Message. The type can be changed, so
 * URGReSendThread can relabel a URG as URG_RE and queue the same object again.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;

public class SendMessage implements Message {
	
	private int type;
	private RUDPPacket data;
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public RUDPPacket getData() {
		return data;
	}
	
	public void setData(RUDPPacket data) {
		this.data = data;
	}
	
	public SendMessage(int type, RUDPPacket packet) {
		this.type = type;
		this.data = packet;
	}
}
