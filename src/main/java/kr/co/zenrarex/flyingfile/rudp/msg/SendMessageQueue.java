/*
 * Sends outgoing packets on its own consumer thread, which the constructor starts, and handles
 * each by message type. DATA and FIN are sent once. ACK is sent, and the session is shut down if
 * its status is 99. URG and URG_RE are sent, recorded with their ack in URGReSendThread, and
 * reported to the log callback. addMessage drops a URG whose ack equals the last queued URG, so a
 * repeat comes back only as URG_RE from the resend thread.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

import java.io.IOException;

import kr.co.zenrarex.flyingfile.rudp.RUDPSession;
import kr.co.zenrarex.flyingfile.rudp.logging.Log;
import kr.co.zenrarex.flyingfile.rudp.logging.LogCallback;
import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;
import kr.co.zenrarex.flyingfile.rudp.window.RUDPRecvWindow;

public class SendMessageQueue extends MessageQueueImpl implements MessageQueue {

	private RUDPSession session = null;
	private Thread thread = null;
	private int nLastURG = 0;
	private URGReSendThread urgReSendThread = null;
	
	public SendMessageQueue(RUDPSession session, RUDPRecvWindow recvBuffer) {
		this.session = session;
		thread = new Thread(this);
		thread.start();
		urgReSendThread = new URGReSendThread(session, this, recvBuffer);
	}
	
	@Override	
	public void onMessage(Message msg) {
		SendMessage sendMsg = (SendMessage) msg;
		int type = sendMsg.getType();
		RUDPPacket packet = msg.getData();
		
		switch(type){
		case Message.TYPE_DATA :
			try {
				// An IOException is only printed; the packet is not retried from here.
				session.send(packet);
			} catch (IOException e){
				e.printStackTrace();
			}
			
			break;
			
		case Message.TYPE_ACK :
			try{
				session.send(packet);
			}catch(Exception e){
				e.printStackTrace();
			}
			// The status is checked after the ACK send attempt, so the last ACK goes out before
			// shutdown.
			if(session.getStatus() == 99){
				session.shutdown();
			}
			break;
			
		case Message.TYPE_URG :
		case Message.TYPE_URG_RE :
			try {
				session.send(packet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.getInstance().print1("--->URG Send Exception (seq : "+packet.getSeq()+", ack : "+packet.getAck()+")", false);
			};
			URGReSendDomain domain = null;
			
			// add is also synchronized on urgReSendThread, so this block and add use the same
			// lock.
			synchronized (urgReSendThread) {
				// The entry keeps both the ack and the message object, so the resend thread can
				// compare the ack with the receive window head and queue the same message again.
				domain = new URGReSendDomain(packet.getAck(), sendMsg);
				urgReSendThread.add(domain);
			} 
			
			LogCallback callback = Log.getInstance().getLogInstance();
			if(callback != null) {
				callback.onURG(packet.getAck());
			}
			break;
		case Message.TYPE_FIN :
			try {
				session.send(packet);
				Log.getInstance().print1("--->FIN (seq : "+packet.getSeq()+", ack : "+packet.getAck()+")", false);
			} catch (Exception e) {
				e.printStackTrace();
				Log.getInstance().print1("--->FIN Send Exception (seq : "+packet.getSeq()+", ack : "+packet.getAck()+")", false);
			}
			break;
		}
	}
	
	// drops a URG message when it repeats the ack of the last queued URG
	@Override
	public synchronized void addMessage(Object obj) {
		SendMessage msg = (SendMessage) obj;
		// Only TYPE_URG is filtered; URG_RE and all other types always pass. nLastURG starts at 0,
		// so a first URG with ack 0 is dropped.
		if(msg.getType() == Message.TYPE_URG) {
			RUDPPacket packet = msg.getData();
			// Example: a URG with ack 500 is queued, a second with ack 500 is dropped, and one
			// with ack 620 is queued and becomes the new last ack.
			if(nLastURG != packet.getAck()) {
				nLastURG = packet.getAck();
				super.addMessage(obj);
			}
		} else {
			super.addMessage(obj);
		}
	}
	
	@Override
	public void onFlushedQueue() {
		session.onFlushedSendMessageQueue();
	}

	@Override
	public void onFinish() {
		
	}
}
