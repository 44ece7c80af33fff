/*
 * Declares the contract for a reliable-UDP session: socket status codes, size limits, push methods
 * that send FIN, URG, ACK and data segments carrying sequence, acknowledgement and window numbers,
 * and callbacks for each received segment kind plus notices that the send or receive queue was
 * flushed.
 */
package kr.co.zenrarex.flyingfile.rudp;

public interface IRUDPSession 
{
	public static final int SOCK_STATUS_CLOSED = 99;
	public static final int SOCK_STATUS_ESTABLISHED = 100;
	public static final int SOCK_STATUS_FIN_WAIT = 101;
	public static final int SOCK_STATUS_CLOSE_WAIT = 104;
	
	public static final int MAX_CHUNK_SIZE = 1400;
	/**
	 * 256 KiB times two is 524288 bytes, and the window of 1400 * 128 is 179200 bytes, the room
	 * for 128 full chunks.
	 */
	public static final int MAX_BUFFER_SIZE = (256 * 1024) * 2;
	public static final int MAX_WINDOW_SIZE = MAX_CHUNK_SIZE * 128;
	
	int getStatus();
	void pushFIN(int seqNum, int ackNum, int window);
	void pushURG(int seqNum, int ackNum, int window);
	void pushACK(int seqNum, int ackNum, int window);
	void pushDATAChunk(int seqNum, int ackNum, int window, byte[] data);
	
	void onACK(String source, int seqNum, int ackNum, int window, int status);
	void onURG(String source, int seqNum, int ackNum, int window, int status);
	void onFIN(String source, int seqNum, int ackNum, int window, int status);
	void onDATA(String source, int seqNum, int ackNum, int window, int status, byte[] data);
	void onBrokenDATA(String source, int seqNum, int ackNum, int window, int status, byte[] data);
	void onFlushedRecvMessageQueue();
	void onFlushedSendMessageQueue();
	
	
}
