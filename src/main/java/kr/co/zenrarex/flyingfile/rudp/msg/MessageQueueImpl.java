/*
 * A single-consumer queue base. Producers call addMessage, and one thread running run takes
 * messages from a RUDPCircularQueue built with 50 and passes each to the subclass's onMessage.
 * When remove returns null, run calls onFlushedQueue and waits on the instance monitor until
 * addMessage, clearMessage, shutdown or waitLockRelease notifies it. run holds the monitor except
 * while waiting, so producers block while onMessage runs. Once shutdown is seen the loop ends and
 * onFinish is called.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

import kr.co.zenrarex.flyingfile.rudp.collection.RUDPCircularQueue;
import kr.co.zenrarex.flyingfile.util.Log;

public abstract class MessageQueueImpl implements MessageQueue, Runnable {

	private RUDPCircularQueue msgQueue = null;
	private boolean isShutdown = false;
	private boolean isWaiting = false;
	
	public MessageQueueImpl() {
		msgQueue = new RUDPCircularQueue(50);
		isShutdown = false;
	}
	
	@Override
	public synchronized void addMessage(Object data) {
		msgQueue.add(data);
		// isWaiting is true only while the consumer is inside wait, so a notify is sent only when
		// someone is waiting for it.
		if(isWaiting) {
			notify();
		}
	}
	
	public synchronized void waitLockRelease(){
		notify();
	}
	
	@Override
	public synchronized void clearMessage() {
		msgQueue.clear();
		if(isWaiting) {
			notify();
		}
	}
	
	@Override
	public synchronized void shutdown() {
		isShutdown = true;
		if(isWaiting) {
			notify();
		}
	}
	
	@Override
	public synchronized void run() {
		while(!isShutdown) {
			try {
				Message msg = (Message) msgQueue.remove();
				if(msg == null) {
					onFlushedQueue();
					try {
						isWaiting = true;
						wait();
						isWaiting = false;
						// After waking, the loop checks isShutdown again before it takes another
						// message.
						continue;
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				long start = System.currentTimeMillis();
				onMessage(msg);
				long delay = System.currentTimeMillis() - start;
				// Any message whose handling takes more than 100 ms is logged.
				if(delay > 100) {
					Log.e("KHY", "Delay");
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		onFinish();
	}
	
	public abstract void onMessage(Message msg);
	public abstract void onFinish();
}
