/*
 * The ring-buffer contract: head and tail counters, readable and writable counts, and copy-in,
 * copy-out and peek operations.
 */
package kr.co.zenrarex.flyingfile.rudp.collection;

public interface ICircularBuffer {
	void setPosition(int pos);
	int getReadableCnt();
	int getWritableCnt();
	boolean isBufferPull();
	int getSize();
	int pop(byte[] out, int cnt);
	int push(byte[] in, int bytes);
	byte[] array();
	int getHead();
	int getTail();
	int seek(byte[] out, int position, int maxBytes);
	boolean isBufferEmpty();
	void setSize(); 
	void setInitBuffer();
}
