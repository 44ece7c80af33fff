/*
 * A fixed-capacity byte ring buffer that several threads share. push appends at the tail, pop
 * copies from the head and advances it, and seek copies from any absolute position without
 * consuming anything. pos is an absolute head counter that may wrap past Integer.MAX_VALUE. It is
 * mapped into the array by reading it as an unsigned 32-bit value and taking the remainder by the
 * capacity. size counts readable bytes, so getTail is pos+size in the same counter space, and
 * every method except setSize and setInitBuffer locks the instance.
 */
package kr.co.zenrarex.flyingfile.rudp.collection;

import kr.co.zenrarex.flyingfile.rudp.logging.Log;

public class CircularBuffer implements ICircularBuffer {
	
	private int pos = 0;
	private int size = 0;
	private final byte[] buffer; 
	private final int buffsize;
	
	public CircularBuffer(int buffsize) {
		buffer = new byte[buffsize];
		this.buffsize = buffsize;
	}

	// head index inside the buffer, treating pos as an unsigned 32-bit counter
	private synchronized int getPosition(){
		// Example: pos -1 becomes 4294967295, which with a capacity of 1000 maps to index 295.
		long position = pos < 0 ? pos+0x100000000L : pos;
		return  (int) (position % getSize());
	}
	
	@Override
	public synchronized int getHead(){
		return pos;
	}
	
	@Override
	public synchronized int getTail() {
		return pos+size;
	}
	
	private synchronized int getBufferTail() {
		long tail = getTail();
		// The tail counter is mapped to an array index the same way as the head.
		tail = tail < 0 ? tail+0x100000000L : tail;
		return (int) (tail % getSize());
	}
	
	@Override
	public synchronized int getSize(){
		return buffsize;
	}
	
	@Override
	public synchronized void setPosition(int pos) {
		this.pos = pos;
	}
	
	@Override
	public synchronized int getReadableCnt(){
		return size;
	}
	
	@Override
	public synchronized int getWritableCnt(){
		return buffsize - size;
	}
	
	@Override
	public synchronized boolean isBufferPull(){
		if(size == buffsize){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public synchronized boolean isBufferEmpty(){
		return size == 0;
	}
	
	@Override
	public synchronized byte[] array(){
		return buffer;
	}
	
	@Override
	public synchronized int seek(byte[] out, int position, int maxBytes) {
		
		long longPos = position < 0 ? position+0x100000000L : position;
		// position is an absolute counter, such as a value from getHead, and is mapped to an array
		// index the same way getPosition maps pos.
		int pos = (int) (longPos % getSize());
		
		if(isBufferEmpty() == true){
			return 0;
		}
		
		int remain = getSize() - pos;
		// Subtracting in int space still gives the right distance after the counter wraps.
		// Example: tail 1200 and position 1100 leave 100 bytes; with maxBytes 64, 64 are copied.
		int tail = getTail() - position;
		int bytes = tail >= maxBytes ? maxBytes : tail;
		
		// A read that runs past the array end is split in two. Example: capacity 1000, index 950,
		// 100 bytes gives 50 bytes from 950, then 50 from index 0.
		if(pos+bytes <= buffsize){
			System.arraycopy(buffer, pos, out, 0, bytes);
		}else{
			int readDataCnt = buffsize-pos;
			System.arraycopy(buffer, pos, out, 0, readDataCnt);
			System.arraycopy(buffer, 0, out, readDataCnt, bytes-readDataCnt);
		}
		return bytes;
	}

	@Override
	public synchronized int pop(byte[] out, int maxBytes) {
		
		// Clamped at zero below, this equals size minus the bytes actually copied, because bytes
		// is the smaller of size and maxBytes.
		int cSize = size-maxBytes;
		int position = getPosition();
		
		if(isBufferEmpty() == true){
			return 0;
		}
		
		int bytes = size < maxBytes ? size : maxBytes;
		if(position+bytes <= buffsize){
			System.arraycopy(buffer, position, out, 0, bytes);
		}else{
			int readDataCnt = buffsize-position;
			System.arraycopy(buffer, position, out, 0, readDataCnt);
			System.arraycopy(buffer, 0, out, readDataCnt, bytes-readDataCnt);
		}
		
		// The head only moves forward in counter space; getPosition turns it back into an array
		// index.
		pos += bytes;
		size = cSize < 0 ? 0:cSize;

		if(maxBytes != bytes){
			Log.getInstance().print1("diff pop Cnt("+maxBytes+","+bytes+")", false);
		}		
		return bytes;
	}

	@Override
	public synchronized int push(byte[] out, int bytes) {
		
		int position = getPosition();
		// The write index is the head index plus the readable count, taken modulo the capacity.
		int tail = (position+size)%buffsize;
		
		// Only the free space is filled and the written count is returned, so the caller must
		// resend the rest. Example: capacity 1000, size 900, push of 300 writes 100.
		if(size+bytes>buffsize){
			bytes = buffsize-size;
		}
		
		if(tail+bytes <= buffsize){
			System.arraycopy(out, 0, buffer, tail, bytes);
		}else{
			int readDataCnt = buffsize-tail;
			System.arraycopy(out, 0, buffer, tail, readDataCnt);
			System.arraycopy(out, readDataCnt, buffer, 0, bytes-readDataCnt); 
		}
		size += bytes;

		return bytes;
	}

	@Override
	public void setSize() {
		// Empties the buffer logically: pos and the stored bytes are left as they are.
		size = 0;
	}

	@Override
	public void setInitBuffer() {
		// Zeroes the array by copying a new all-zero array over it; pos and size do not change.
		if(buffer != null && buffer.length>0){
			byte data[] = new byte[buffer.length];
			System.arraycopy(data,0, buffer, 0, buffer.length);
		}
	}
}
