/*
 * A send-side window over a CircularBuffer begins at the buffer head and spans at most windowSize
 * readable bytes. lastSentSequence marks how far into the window data has been sent, so the bytes
 * from it up to the tail are still sendable. slideWindow removes bytes from the head, which moves
 * the window forward.
 */
package kr.co.zenrarex.flyingfile.rudp.window;

import kr.co.zenrarex.flyingfile.rudp.collection.CircularBuffer;
import kr.co.zenrarex.flyingfile.rudp.collection.ICircularBuffer;

/**
 * 송신 RUDP 버퍼
 *
 */
public class RUDPSendWindow implements RUDPWindow {

	/**
	 * 송신 RUDP 버퍼
	 */
	private ICircularBuffer buffer = null;
	
	/**
	 * 마지막으로 보낸 Seq#
	 */
	private int lastSentSequence = 0;
	
	private int lastRecvAck = 0;
	
	private final int windowSize;
	
	public RUDPSendWindow(final int bufferSize, final int windowSize, final int lastSentSequence)
	{
		buffer = new CircularBuffer(bufferSize);
		this.windowSize = windowSize;
		this.lastSentSequence = lastSentSequence;
		buffer.setPosition(lastSentSequence);
	}
	
	public void initSendWindow() {
		lastSentSequence = 0;
		buffer.setPosition(0);
		buffer.setSize();
	}
	
	@Override
	public int getHead() {
		return buffer.getHead();
	}

	@Override
	public int getTail() {
		return getHead() + getSize();
	}

	@Override
	public ICircularBuffer getBuffer() {
		return buffer;
	}

	@Override
	public int getSize() {
		int readableCnt = getBuffer().getReadableCnt();
		if (readableCnt < windowSize) {
			return readableCnt;
		} else {
			return windowSize;
		}
	}

	@Override
	public boolean isWindowRange(int sequence) {
		int windowHead = getHead();
		int windowTail = getTail();
		
		if (windowHead > 0 && windowTail < 0) {
			return (sequence <= Integer.MAX_VALUE && sequence >= windowHead) || (sequence >= Integer.MIN_VALUE && sequence <= windowTail);
		} else {
			return sequence >= windowHead && sequence <= windowTail;
		}
	}
	
	/**
	 * Pops and discards up to length bytes from the head and returns how many the buffer actually
	 * removed.
	 */
	public synchronized int slideWindow(final int length) {
		byte[] del = new byte[length];
		int deletedSize = buffer.pop(del, del.length);
		return deletedSize;
	}
	
	public synchronized int getLastSentSequence() {
		return lastSentSequence;
	}
	
	/**
	 * Adds without clamping, unlike setLastSentSequence.
	 */
	public synchronized void addLastSentSequence(final int length) throws Exception {
		lastSentSequence += length;
	}
	
	/**
	 * Clamps the value into [head, tail]: with head 100 and size 50, 200 becomes 150 and 80
	 * becomes 100.
	 */
	public synchronized void setLastSentSequence(final int sequence) {
		if (sequence < getHead()) {
			lastSentSequence = getHead();
		} else if (sequence > getTail()) {
			lastSentSequence = getTail();
		} else {
			lastSentSequence = sequence;
		}
	}
	
	public int getLastRecvAck() {
		return lastRecvAck;
	}
	
	public void setLastRecvAck(final int ack) {
		lastRecvAck = ack;
	}

	/**
	 * Counts window bytes not yet sent; for example, tail 150 with lastSentSequence 120 gives 30.
	 */
	public synchronized int getSendableWindowSize() {
		return getTail() - getLastSentSequence();
	}
	
	/**
	 * Reads up to remainBandwidth bytes from lastSentSequence without removing them, then trims
	 * the result to the count seek returned; lastSentSequence does not move here.
	 */
	public synchronized byte[] getSendableWindow(final int remainBandwidth) {
		byte[] temp = new byte[remainBandwidth];
		int seek = buffer.seek(temp, getLastSentSequence(), temp.length);
		
		byte[] sendData = new byte[seek];
		System.arraycopy(temp, 0, sendData, 0, seek);
		
		return sendData;
	}
	
	/**
	 * Copies the whole window from its head without removing anything.
	 */
	public synchronized byte[] getTotalWindow() {
		byte[] temp = new byte[getSize()];
		int seek = buffer.seek(temp, getHead(), temp.length);
		
		byte[] sendData = new byte[seek];
		System.arraycopy(temp, 0, sendData, 0, seek);
		
		return sendData;
	}

	@Override
	public void setPosition(int position) {
		lastSentSequence = position;
		buffer.setPosition(position);
	}
	
}
