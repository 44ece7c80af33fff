/*
 * Gives send and receive windows one shared view: head, tail, size, backing buffer, range check
 * and repositioning.
 */
package kr.co.zenrarex.flyingfile.rudp.window;

import kr.co.zenrarex.flyingfile.rudp.collection.ICircularBuffer;

public interface RUDPWindow {
	public int getHead();
	public int getTail();
	
	public int getSize();
	
	public ICircularBuffer getBuffer();
	
	public boolean isWindowRange(final int sequence);
	
	public void setPosition(final int sequence);
}
