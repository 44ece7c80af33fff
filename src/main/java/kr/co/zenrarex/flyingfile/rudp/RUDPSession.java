/*
 * Implements a reliable byte stream on top of UDPSession. Outgoing bytes wait in a send window and
 * go out as DATA packets of up to 1400 bytes. Incoming DATA is put back in order through a receive
 * window and a map of out-of-order pieces. ACK, URG and FIN control packets drive window sliding,
 * retransmission and the close exchange. Every outgoing packet is queued on the send message
 * queue, and parsed datagrams are queued on the receive message queue. The status field holds the
 * connection state, and subclasses supply onData for delivered bytes and onSlideWindow for freed
 * send space.
 */
package kr.co.zenrarex.flyingfile.rudp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.zenrarex.flyingfile.rudp.msg.ReceiveMessage;
import kr.co.zenrarex.flyingfile.rudp.msg.ReceiveMessageQueue;
import kr.co.zenrarex.flyingfile.rudp.msg.SendMessage;
import kr.co.zenrarex.flyingfile.rudp.msg.SendMessageQueue;
import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;
import kr.co.zenrarex.flyingfile.rudp.window.RUDPRecvWindow;
import kr.co.zenrarex.flyingfile.rudp.window.RUDPSendWindow;
import kr.co.zenrarex.flyingfile.util.Log;

/**
 *
 * 이 클래스는 Socket 수신과 각종 패킷을 처리한다.
 *
 */
public abstract class RUDPSession extends UDPSession implements Runnable,
		IRUDPSession {
	private RUDPSendWindow sendWindow = null;
	private RUDPRecvWindow recvWindow = null;

	private ReceiveMessageQueue recvMsgQueueThread = null;
	private SendMessageQueue sendMsgQueueThread = null;

	Timer timer = new Timer();

	/**
	 * Out-of-order received chunks, keyed by their starting sequence number; contiguous chunks are
	 * merged into one entry, and entries are removed once the receive head reaches or passes them.
	 */
	private HashMap<Integer, byte[]> dataMap = null;
	/**
	 * Maps the starting sequence of each short trailing chunk sent by pushDATA to its length, so a
	 * retransmission at that sequence resends exactly those bytes instead of 1400; onACK drops
	 * entries below an acknowledged sequence.
	 */
	private HashMap<Integer, Integer> UrgMap =null;
	/**
	 * Connection state: 100 open, 101 after this side sent FIN first, 104 after the peer's FIN
	 * arrived first, 99 when the exchange is complete; isClosed treats every value except 100 as
	 * closed.
	 */
	private int status = 0;

	/**
	 * Pending repeating ACK resend, replaced on every pushACK under this object's monitor.
	 */
	ACKTask ackTask = null;
	boolean isRunningPushBufferedData = false;

	/**
	 * RUDPSession 객체를 생성하고 Host 정보 및 UDP Socket을 설정하는 생성자
	 *
	 */
	public RUDPSession(String host, int port, DatagramSocket skt,
			boolean startThread) throws UnknownHostException, SocketException {
		super(host, port, skt, startThread);
		init();
	}

	/**
	 * 각종 윈도우 및 수신한 Data 보관 Map을 초기화 Message 수신, 발신 Queue를 생성
	 *
	 */
	public void init() {
		// Drops references from an earlier init so that init can be called again to reset the
		// session, which puts status back to 100.
		beforeInit();
		dataMap = new HashMap<Integer, byte[]>();
		UrgMap = new HashMap<Integer, Integer>();

		// Both windows are built with the same sizes and start at sequence 0; the windows must
		// exist before the queues are created, because the send queue is given the receive window.
		sendWindow = new RUDPSendWindow(524288,
				179200, 0);
		recvWindow = new RUDPRecvWindow(524288,
				179200, 0);

		sendWindow.setPosition(0);

		recvMsgQueueThread = new ReceiveMessageQueue(this);
		sendMsgQueueThread = new SendMessageQueue(this, this.getRecvWindow());
		// 100: 연결 수립 상태
		status = 100;
	}

	/**
	 * 현재의 각종 윈도우 및 수신한 Data 보관 Map의 객체를 해제
	 *
	 */
	public void beforeInit() {
		if (dataMap != null) {
			dataMap = null;
		}
		if (sendWindow != null) {
			sendWindow = null;
		}
		if (recvWindow != null) {
			recvWindow = null;
		}
		if (recvMsgQueueThread != null) {
			recvMsgQueueThread = null;
		}
		if (sendMsgQueueThread != null) {
			sendMsgQueueThread = null;
		}
	}

	/**
	 * RUDP Protocol(TYPE_ACK, TYPE_URG, TYPE_FIN) 패킷을 생성하고 Message 발신 Queue에 전달하는 메소드
	 *
	 * @param seq
	 * @param ack
	 * @param windowSize
	 * @param type
	 */
	public void pushRUDPPacket(int seq, int ack, int windowSize, int type) {
		// Each control packet carries its own control byte as a one-byte payload, and only URG is
		// built with length checking on. Any type other than 2, 5 or 7 returns without sending
		// anything.
		byte controlByte = 0;
		boolean chkLength = false;
		switch (type) {
		case 2: // TYPE_ACK
			controlByte = RUDPPacket.generateControlBit(false, true, false,
					false, false, false);
			break;
		case 5: // TYPE_URG
			controlByte = RUDPPacket.generateControlBit(true, false, false,
					false, false, false);
			chkLength = true;
			break;
		case 7: // TYPE_FIN
			Log.d("KHY", "TYPE_FIN");
			controlByte = RUDPPacket.generateControlBit(false, false, false,
					false, false, true);
			break;
		default:
			return;
		}

		byte[] payload = new byte[] { (byte) controlByte };
		RUDPPacket packet = RUDPPacket.generateRUDPDataPacket(seq, ack,
				controlByte, windowSize, payload, chkLength);

		SendMessage msg = new SendMessage(type, packet);
		this.getSendMessageQueue().addMessage(msg);
	}

	/**
	 * RUDP Protocol(TYPE_DATA) 패킷을 생성하고 Message 발신 Queue에 전달하는 메소드
	 *
	 * @param seq
	 * @param ack
	 * @param windowSize
	 * @param payload
	 */
	public void pushRUDPPacket(int seq, int ack, int windowSize, byte[] payload) {

		// DATA packets use an all-false control byte and message type 1, and are always built with
		// length checking.
		byte controlByte = RUDPPacket.generateControlBit(false, false, false,
				false, false, false);
		RUDPPacket packet = RUDPPacket.generateRUDPDataPacket(seq, ack,
				controlByte, windowSize, payload, true);

		SendMessage msg = new SendMessage(1, packet);
		this.getSendMessageQueue().addMessage(msg);
	}

	/**
	 * 송신 Window 객체를 반환
	 *
	 * @return
	 */
	protected RUDPSendWindow getSendWindow() {
		return this.sendWindow;
	}

	/**
	 * 수신 Window 객체를 반환
	 *
	 * @return
	 */
	protected RUDPRecvWindow getRecvWindow() {
		return this.recvWindow;
	}

	/**
	 * 발신 Queue 객체를 반환
	 *
	 * @return
	 */
	protected SendMessageQueue getSendMessageQueue() {
		return sendMsgQueueThread;
	}

	/**
	 * 수신 Queue 객체를 반환
	 *
	 * @return
	 */
	protected ReceiveMessageQueue getRecvMessageQueue() {
		return recvMsgQueueThread;
	}

	/**
	 * 현재 UDP Session의 상태를 반환하는 메소드
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 현재 UDP Session의 CLOSED 여부를 판별하는 메소드
	 */
	public boolean isClosed() {
		return !(getStatus() == 100);
	}

	/**
	 * UDP Socket의 수신시 Data의 유효성을 빠르게 검사하고 유효한 경우 Message Queue에 Message를 전달하는 메소드
	 */
	public void onDatagram(DatagramPacket inputPacket) {
		// Empty datagrams are dropped before parsing; any exception from parsing or queuing is
		// printed and swallowed so the receive loop keeps running.
		if (inputPacket.getLength() == 0) {
			return;
		}
		try {

			long timer = System.currentTimeMillis();
			RUDPPacket packet = new RUDPPacket(inputPacket.getData(),
					inputPacket.getLength());

			ReceiveMessage msg = new ReceiveMessage(inputPacket.getAddress()
					.getHostAddress(), inputPacket.getPort(), packet);

			ReceiveMessageQueue queue = null;
			queue = getRecvMessageQueue();

			long term = System.currentTimeMillis() - timer;
			if (term > 10) {
				timer = System.currentTimeMillis();
			}

			if (queue != null) {
				queue.addMessage(msg);
			}

			// Logs when handing the message to the queue took more than 100 ms.
			term = System.currentTimeMillis() - timer;

			if (term > 100) {
				Log.d("addMessage Delay : " + term + " ms");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * pushACK() 처리
	 */
	public void pushACK(int seq, int ack, int windowSize) {
		// Records the receive head as the last acknowledged position so that onDATA and
		// onFlushedRecvMessageQueue can skip redundant ACKs, then queues the ACK. It then replaces
		// any pending ACKTask with one that repeats the same ACK every 3000 ms until the next
		// pushACK or shutdown.
		getRecvWindow().setLastSentAck(getRecvWindow().getHead());
		pushRUDPPacket(seq, ack, windowSize, 2);

		synchronized (this) {
			if (ackTask != null) {
				try {
					ackTask.cancel();
					ackTask = null;
				} catch (Exception e) {

				}
			}

			ackTask = new ACKTask(seq, ack, windowSize);

			try {
				// After shutdown has cancelled the Timer, schedule throws IllegalStateException;
				// the catch swallows it, so no resend is set up.
				timer.schedule(ackTask, 3000, 3000);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * pushDATAChunk() 처리
	 */
	public void pushDATAChunk(int seq, int ack, int windowSize, byte[] data) {
		pushRUDPPacket(seq, ack, windowSize, data);
	}

	/**
	 * Copies up to len bytes starting at sequence seq out of the send buffer and resends them as
	 * one DATA chunk carrying the current receive head and size; used for retransmission. Nothing
	 * is sent when seek yields no bytes or seq is negative.
	 */
	public void pushDATAPeek(int seq, int len) {

		byte[] data = new byte[len];
		int nLen = sendWindow.getBuffer().seek(data, seq, data.length);

		if (nLen > 0) {
			if (seq >= 0) {
				byte[] peekData = new byte[nLen];
				System.arraycopy(data, 0, peekData, 0, peekData.length);
				pushDATAChunk(seq, getRecvWindow().getHead(),
						getRecvWindow().getSize(), peekData);
			}
		}
	}

	/**
	 * pushDATA() 처리
	 */
	public void pushDATA() {

		// Sends everything the send window currently allows. Under the window lock it takes the
		// sendable bytes and advances the last-sent sequence, so a concurrent call cannot pick up
		// the same range. It then splits the bytes into chunks outside the lock; the running flag
		// is reset on each normal return path.
		isRunningPushBufferedData = true;
		byte[] data = null;
		int seq = 0;

		synchronized (getSendWindow()) {
			int nLen = getSendWindow().getSendableWindowSize();
			if (nLen == 0) {
				isRunningPushBufferedData = false;
				return;
			}

			data = getSendWindow().getSendableWindow(nLen);
			seq = getSendWindow().getLastSentSequence();

			try {
				getSendWindow().addLastSentSequence(data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (data == null || data.length == 0) {
			isRunningPushBufferedData = false;
			return;
		}

		int nLenSize = 1400;

		// Example: 3000 sendable bytes at sequence 5000 give nLoopCnt 2 and nRemain 200. Chunks go
		// out at 5000 and 6400 with 1400 bytes each, then at 7800 with 200 bytes.
		int nLoopCnt = (int) Math.floor((data.length / (double) nLenSize));
		int nRemain = data.length % nLenSize;

		Log.e("KHY", "nRemain: " + nRemain + " nLoopCnt: " + nLoopCnt);

		int oldSeq = seq;
		byte[] temp = null;

		for (int i = 0; i < nLoopCnt; i++) {
			temp = new byte[nLenSize];
			System.arraycopy(data, nLenSize * i, temp, 0, temp.length);

			pushDATAChunk(oldSeq, getRecvWindow().getHead(), getRecvWindow()
					.getSize(), temp);
			oldSeq += temp.length;
		}
		if (nRemain > 0) {
			temp = new byte[nRemain];

			int offset = data.length - nRemain;
			System.arraycopy(data, offset, temp, 0, temp.length);

			int nTempSeq = oldSeq;

			// The short tail is recorded so that, in the example, a later retransmission at 7800
			// resends 200 bytes rather than 1400.
			if (UrgMap != null) {
				if (temp.length < nLenSize) {
					UrgMap.put(nTempSeq, temp.length);
				}
			}
			pushDATAChunk(nTempSeq, getRecvWindow().getHead(), getRecvWindow()
					.getSize(), temp);

		}

		isRunningPushBufferedData = false;
	}

	/**
	 * pushURG() 처리
	 */
	public void pushURG(int seq, int ack, int windowSize) {
		pushRUDPPacket(seq, ack, windowSize, 5);
	}

	/**
	 * pushFIN() 처리
	 */
	public void pushFIN(int seq, int ack, int windowSize) {

		// FIN goes out only from state 100, which moves to 101 because this side closes first, or
		// from state 104, which answers the peer's FIN; other states send nothing.
		if (getStatus() == 100) {
			status = 101;
			pushRUDPPacket(seq, ack, windowSize, 7);
		} else if (getStatus() == 104) {
			pushRUDPPacket(seq, ack, windowSize, 7);
		}

	}

	/**
	 * onACK() 처리
	 */
	public void onACK(String srcIP, int srcPort, int seq, int ack,
		int windowSize) {

		// ACKs outside the send window are ignored, and ACKs are processed only while status is
		// 100.
		if (!sendWindow.isWindowRange(ack)) {
			return;
		}

		if (getStatus() == 100) {
			getSendWindow().setLastRecvAck(ack);
			// The window slides by ack minus the send head. For example, head 1000 and ack 3800
			// slide 2800 bytes, which are reported through onSlideWindow and make room for the
			// next pushDATA.
			int nLen = getSendWindow().slideWindow(
					(int) (ack - getSendWindow().getHead()));
			if (nLen > 0) {
				this.onSlideWindow(nLen);
			}

			Log.e("KHY", "nLen: " + nLen);
			if (nLen > 0) {
				// Tail lengths for sequences before the acknowledged one are no longer needed for
				// retransmission.
				if( UrgMap != null) {
					Iterator<Map.Entry<Integer, Integer>> iter = UrgMap.entrySet()
							.iterator();

					while (iter.hasNext()) {
						int key = iter.next().getKey();
						int urgentSize = key;
						if (urgentSize < ack) {

							if (UrgMap.get(urgentSize) != null) {
								iter.remove();
							}
						}
					}
				}
				pushDATA();
			} else {
				// When the window did not move and the ACK equals the last one received, the data
				// at ack is resent, using its recorded tail length or 1400 bytes.
				if (ack == getSendWindow().getLastRecvAck()) {

					int nDefaultCnt = 1400;
					if (UrgMap != null) {
						if (UrgMap.get(ack) != null) {
							nDefaultCnt = UrgMap.get(ack);
						}
					}
					pushDATAPeek(ack, nDefaultCnt);

				} else {
					if (getStatus() == 104) {
						status = 99;
						shutdown();
					}
				}
			}
		}

	}

	/**
	 * onDATA() 처리
	 */
	public void onDATA(String srcIP, int srcPort, int seq, int ack,
			int windowSize, byte[] data) {

		// In-order data, where seq equals the receive head, is pushed into the receive buffer.
		// Stored chunks that continue the stream are then pulled in, and all readable bytes are
		// delivered at once through onData.
		int recvHead = getRecvWindow().getHead();
		int recvTail = getRecvWindow().getTail();
		if (seq == recvHead) {

			getRecvWindow().getBuffer().push(data, data.length);

			while (true) {

				// Each pass looks up the chunk keyed at the head reached after the previous push,
				// and the loop stops at the first gap.
				byte[] bufferBytes = dataMap.remove(getRecvWindow().getHead());

				if (bufferBytes == null) {
					break;
				}
				getRecvWindow().getBuffer().push(bufferBytes, bufferBytes.length);
			}

			byte[] bytes = new byte[getRecvWindow().getBuffer().getReadableCnt()];
			getRecvWindow().getBuffer().pop(bytes, bytes.length);

			if (bytes != null) {
				try {
					this.onData(bytes);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else if (seq >= recvHead && seq <= recvTail) {
			// Data ahead of the head but within the window is kept for later. Example: with head
			// 1000 and an entry at 2400 holding 1400 bytes, a chunk at 3800 is appended to that
			// entry, giving 2800 bytes at 2400; otherwise it gets its own entry. Data with seq
			// below the head or past the tail is neither stored nor delivered.
			long timer = System.currentTimeMillis();
			Iterator<Map.Entry<Integer, byte[]>> iter = dataMap.entrySet()
					.iterator();
			boolean isJoin = false;

			// 앞쪽 조각과 이어지는 데이터면 기존 항목에 합친다
			while (iter.hasNext()) {
				Map.Entry<Integer, byte[]> bufferMap = iter.next();

				int key = bufferMap.getKey();
				byte[] value = bufferMap.getValue();
				int nSeq = seq - value.length;

				if (nSeq != key)
					continue;

				byte[] temp = new byte[value.length + data.length];
				System.arraycopy(value, 0, temp, 0, value.length);
				System.arraycopy(data, 0, temp, value.length, data.length);

				dataMap.put(nSeq, temp);
				isJoin = true;
				break;
			}

			if (!isJoin) {
				dataMap.put(seq, data);
			}
			timer = System.currentTimeMillis();
			// Because a gap exists, URG asks the peer to resend from the receive head, and an ACK
			// is sent only if the head moved since the last one.
			pushURG(getSendWindow().getHead(), getRecvWindow().getHead(),
					getRecvWindow().getSize());

			int nSendHead = sendWindow.getHead();
			int nRecvHead = recvWindow.getHead();
			int nRecvSize = recvWindow.getSize();
			if (getRecvWindow().getLastSentAck() != getRecvWindow().getHead()) {
				pushACK(nSendHead, nRecvHead, nRecvSize);
			}

		}

		// In either branch, entries keyed below the receive head are discarded, since their bytes
		// have already been delivered.
		long timer = System.currentTimeMillis();
		Iterator<Map.Entry<Integer, byte[]>> iter = dataMap.entrySet().iterator();
		int limitSize = getRecvWindow().getHead();
		while (iter.hasNext()) {
			Map.Entry<Integer, byte[]> value = iter.next();
			int key = value.getKey();
			if (key < limitSize) {
				iter.remove();
			}
		}
		timer = System.currentTimeMillis();
	}

	/**
	 * onURG() 처리
	 */
	public void onURG(String srcIP, int srcPort, int seq, int ack, int windowSize) {
		// The peer's URG names, in ack, the sequence it is missing. If that sequence is still in
		// the send window, the data there is resent under the window lock, using the recorded tail
		// length or 1400 bytes.
		if (sendWindow.isWindowRange(ack)) {
			synchronized (getSendWindow()) {
				int nDefaultCnt = 1400;

				if (UrgMap != null) {
					if (UrgMap.get(ack) != null) {
						nDefaultCnt = UrgMap.get(ack);
					}
				}

				pushDATAPeek(ack, nDefaultCnt);
			}
		}
	}

	/**
	 * onFIN() 처리
	 */
	public void onFIN(String srcIP, int srcPort, int seq, int ack, int windowSize) {

		// If the peer closes first, the state moves to 104 and a FIN is sent back, because pushFIN
		// sends in state 104. If this side had already sent FIN (state 101), the exchange ends in
		// state 99 with an ACK.
		if (status == 100) {
			status = 104;

			pushFIN(getSendWindow().getHead(), getRecvWindow().getHead(),
					getRecvWindow().getSize());
		} else if (status == 101) {
			status = 99;
			pushACK(getSendWindow().getHead(), getRecvWindow().getHead(),
					getRecvWindow().getSize());
		}

	}

	/**
	 * Receives the bytes that onDATA delivers in sequence order.
	 */
	public abstract void onData(byte[] data) throws IOException;

	/**
	 * Called from onACK with the number of bytes the send window slid.
	 */
	public abstract void onSlideWindow(int len);

	/**
	 * Resets the queues and windows through finish, then queues a FIN built from the reset heads.
	 */
	public void onFINMessage() {
		finish();
		pushRUDPPacket(getSendWindow().getHead(), getRecvWindow().getHead(),
				getRecvWindow().getSize(), 7);
	}

	/**
	 * Builds a FIN packet from the current heads and returns it without queuing it.
	 */
	public RUDPPacket onMessageFIN() {
		byte controlByte = RUDPPacket.generateControlBit(false, false, false,
				false, false, true);
		return RUDPPacket.generateRUDPDataPacket(getSendWindow().getHead(),
				getRecvWindow().getHead(), controlByte, getRecvWindow()
						.getSize(), new byte[] { (byte) controlByte }, false);

	}

	/**
	 * Starts the close exchange; it has no effect unless status is 100 or 104.
	 */
	public void close() {
		pushFIN(getSendWindow().getHead(), getRecvWindow().getHead(),
				getRecvWindow().getSize());
	}

	/**
	 * Stops both message queues and the ACK timer, closes the UDP socket, then lets the subclass
	 * release its resources through onClose; the Timer cannot be scheduled again afterwards.
	 */
	public void shutdown() {
		getSendMessageQueue().shutdown();
		getRecvMessageQueue().shutdown();

		try {
			timer.cancel();
		} catch (Exception e) {

		}

		super.close();

		onClose();
	}

	/**
	 * Drops queued messages and resets both windows without closing the socket.
	 */
	public void finish() {
		getSendMessageQueue().clearMessage();
		getRecvMessageQueue().clearMessage();

		getRecvWindow().initRecvWindow();

		getSendWindow().initSendWindow();
	}

	public void onFlushedSendMessageQueue() {

	}

	/**
	 * Once the receive queue drains, a single cumulative ACK covers everything delivered so far;
	 * it is skipped when the head has not moved since the last ACK.
	 */
	public void onFlushedRecvMessageQueue() {

		int nSendHead = sendWindow.getHead();
		int nRecvHead = recvWindow.getHead();
		int nRecvSize = recvWindow.getSize();
		if (getRecvWindow().getLastSentAck() != getRecvWindow().getHead()) {
			pushACK(nSendHead, nRecvHead, nRecvSize);
		}

	}

	@Override
	public void onBrokenDATA(String srcIP, int srcPort, int seq, int ack,
			int windowSize, byte[] data) {

	}

	/**
	 * 타이머로 ACK 전송
	 *
	 */
	class ACKTask extends TimerTask {
		int seq = 0;
		int ack = 0;
		int windowSize = 0;

		public ACKTask(int seq, int ack, int windowSize) {
			this.seq = seq;
			this.ack = ack;
			this.windowSize = windowSize;
		}

		/**
		 * Resends the ACK values captured at creation. Because pushACK cancels and reschedules,
		 * each run replaces this task with a new one carrying the same values.
		 */
		public void run() {
			pushACK(this.seq, this.ack, this.windowSize);
		}



	}
}
