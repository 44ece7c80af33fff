/*
 * A receive-side window over a CircularBuffer begins at the buffer's tail and spans at most
 * windowSize writable bytes. A separate ByteBuffer collects payload, and lastSentACK moves
 * together with the buffer position.
 */
package kr.co.zenrarex.flyingfile.rudp.window;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kr.co.zenrarex.flyingfile.rudp.collection.CircularBuffer;
import kr.co.zenrarex.flyingfile.rudp.collection.ICircularBuffer;

public class RUDPRecvWindow implements RUDPWindow {
	
	/**
	 * 수신 RUDP 버퍼
	 */
	private CircularBuffer buffer = null;
	/**
	 * Holds the payload appended by pushRealData; its position is the number of bytes stored, and
	 * a put beyond bufferSize overflows.
	 */
	private ByteBuffer realBuffer = null;
	private final int windowSize;
	
	private int lastSentACK;
	
	public RUDPRecvWindow(final int bufferSize, final int windowSize, final int _lastSentACK) {
		buffer = new CircularBuffer(bufferSize);
		realBuffer = ByteBuffer.allocate(bufferSize);
		this.windowSize = windowSize;
		buffer.setPosition(_lastSentACK);
		lastSentACK = _lastSentACK;
	}

	public void initRecvWindow() {
		buffer.setPosition(0);
		lastSentACK = 0;
		buffer.setSize();
	}
	
	@Override
	public int getHead() {
		return buffer.getTail();
	}

	@Override
	public int getTail() {
		return getHead() + getSize();
	}

	@Override
	public int getSize() {
		if (buffer.getWritableCnt() < windowSize) {
			return buffer.getWritableCnt();
		} else {
			return windowSize;
		}
	}

	@Override
	public ICircularBuffer getBuffer() {
		return buffer;
	}

	@Override
	public boolean isWindowRange(int sequence) {
		int windowHead = getHead();
		int windowTail = getTail();
		
		// This case covers a tail that passed Integer.MAX_VALUE and wrapped negative. For example,
		// head MAX_VALUE-9 with size 20 gives tail MIN_VALUE+10, so valid sequences run from head
		// to MAX_VALUE and from MIN_VALUE to tail, both ends inclusive.
		if (windowHead > 0 && windowTail < 0) {
			return (sequence <= Integer.MAX_VALUE && sequence >= windowHead) || (sequence >= Integer.MIN_VALUE && sequence <= windowTail);
		} else {
			return sequence >= windowHead && sequence <= windowTail;
		}
	}
	
	public int getLastSentAck() {
		return lastSentACK;
	}
	
	public void setLastSentAck(final int sequence) {
		lastSentACK = sequence;
	}

	/**
	 * Copies bytes 0 to position; the get moves position back to where it was, so repeated calls
	 * return the same bytes and later pushes append after them.
	 */
	public byte[] getRealData() 
	{
		synchronized (realBuffer)
		{
			byte[] realData = new byte[realBuffer.position()];
			((Buffer) realBuffer).position(0);
			
			realBuffer.get(realData, 0, realData.length);
			
			return realData;
		}
	}
	public void pushRealData(byte[] realData)
	{
		synchronized (realBuffer)
		{
			realBuffer.put(realData, 0, realData.length);
		}
	}
	
	/**
	 * Moves the buffer and lastSentACK together so that they agree on the new position.
	 */
	@Override
	public void setPosition(int position) {
		buffer.setPosition(position);
		lastSentACK = position;
	}
	
}
