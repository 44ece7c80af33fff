/*
 * Handles received packets on its own consumer thread, which the constructor starts, and routes
 * each one to RUDPSession by its flags. The checks run in order ACK, URG, FIN, then data, so a
 * packet with several flags reaches only the first matching handler. When the queue runs empty,
 * the session is told through onFlushedRecvMessageQueue.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

import kr.co.zenrarex.flyingfile.rudp.RUDPSession;
import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;

public class ReceiveMessageQueue extends MessageQueueImpl {

	private RUDPSession session = null;
	private Thread thread = null;
	private int Cnt = 0;
	
	public ReceiveMessageQueue(RUDPSession session) {
		// session is assigned before the consumer thread starts, so onMessage sees it.
		this.session = session;
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void onMessage(Message msg) {
		ReceiveMessage recvMsg = (ReceiveMessage) msg;
		RUDPPacket packet = recvMsg.getData();
		String host = recvMsg.getHost();
		int port = recvMsg.getPort();
		
		// handling packet
		int seq = packet.getSeq();
		int ack = packet.getAck();
		int recvWindow = packet.getWindowSize();
		
		if(packet.isACK()) {
			Cnt++;
			long time = System.currentTimeMillis();
			session.onACK(host, port, seq, ack, recvWindow);
		} else if(packet.isURG()) {
			session.onURG(host, port, seq, ack, recvWindow);
		} else if(packet.isFIN()) {
			// A FIN ends the session directly; no reply is queued from here.
			session.finish();
		} else if(packet.isData()) {
			byte[] data = packet.getData();
			session.onDATA(host, port, seq, ack, recvWindow, data);
		} else if(packet.isFIN()) {

		}
	}
	
	@Override
	public void onFinish() {
		
	}

	@Override
	public void onFlushedQueue() {
		session.onFlushedRecvMessageQueue();
	}
}
