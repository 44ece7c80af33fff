/*
 * Operations of a message queue: enqueue, clear, the empty-queue notification, and stop.
 */
package kr.co.zenrarex.flyingfile.rudp.msg;

public interface MessageQueue {
	
	public void addMessage(Object data);
	
	public void clearMessage();
	
	public void onFlushedQueue();
	
	public void shutdown();
}
