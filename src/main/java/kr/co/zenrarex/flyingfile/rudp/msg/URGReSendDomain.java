/*
 * Records a sent URG message with its ack so URGReSendThread can check it later.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

public class URGReSendDomain {
	int ack;
	SendMessage msg;
	
	public URGReSendDomain(int ack, SendMessage msg) {
		this.ack = ack;
		this.msg = msg;
	}
	
	public int getAck() {
		return ack;
	}
	
	public SendMessage getMsg() {
		return msg;
	}
}
