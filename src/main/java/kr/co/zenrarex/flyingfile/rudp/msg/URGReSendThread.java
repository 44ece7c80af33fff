/*
 * Re-sends URG messages after a delay. add queues an entry and starts a worker thread if none is
 * running. The worker sleeps 3 seconds, reads the receive window head once, then drains the queue,
 * queuing again as URG_RE each message whose ack still equals that head; other entries are
 * discarded. When the queue is empty the worker sets thread to null and exits, so the next add
 * starts a new worker.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

import java.util.LinkedList;
import java.util.Queue;

import kr.co.zenrarex.flyingfile.rudp.RUDPSession;
import kr.co.zenrarex.flyingfile.rudp.window.RUDPRecvWindow;

public class URGReSendThread implements Runnable {

	Thread thread = null;
	RUDPSession session = null;
	RUDPRecvWindow recvWindow = null;
	Queue<URGReSendDomain> waitQueue = null;
	SendMessageQueue sendMessageQueue = null;
	
	public URGReSendThread(RUDPSession session, SendMessageQueue queue, RUDPRecvWindow recvBuffer) {
		this.session = session;
		this.sendMessageQueue = queue;
		this.waitQueue = new LinkedList<URGReSendDomain>();
		this.recvWindow = recvBuffer;
	}
	
	public synchronized void add(URGReSendDomain domain) {
		waitQueue.add(domain);
		// Because of the short-circuit, isDestroy is only called when thread is not null.
		if(thread == null || isDestroy()) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public synchronized boolean isDestroy() {
		return !thread.isAlive();
	}
	
	// after a delay, re-sends every queued URG whose ack still matches the receive window head
	@Override
	public void run() {
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The head is read once, so entries added while the queue drains are compared with this
		// same value.
		int nHead = recvWindow.getHead();
		while(true) {
			URGReSendDomain domain;
			synchronized(this) {
				domain = waitQueue.poll();
				if(domain == null) {
					thread = null;
					return;
				}
			}
			SendMessage msg = domain.getMsg();
			if(domain.getAck() == nHead) {
				// As URG_RE the message passes the duplicate-ack filter, and once sent it is
				// recorded again. The cycle repeats every 3 seconds while the head stays at that
				// ack.
				msg.setType(Message.TYPE_URG_RE);
				sendMessageQueue.addMessage(msg);
			}
		}
	}
}
