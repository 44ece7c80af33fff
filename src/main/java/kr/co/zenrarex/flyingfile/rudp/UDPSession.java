/*
 * Owns one DatagramSocket connected to a single peer and runs the receive loop that hands each
 * datagram to onDatagram. The constructor resolves and connects to the host, sets 262144-byte send
 * and receive buffers, and can start the receive thread immediately; otherwise listen starts it.
 * send builds a DatagramPacket without an address and relies on the connected peer.
 */
package kr.co.zenrarex.flyingfile.rudp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import kr.co.zenrarex.flyingfile.rudp.logging.Log;
import kr.co.zenrarex.flyingfile.rudp.packet.RUDPPacket;

/**
 * UDPSession
 *
 */
public abstract class UDPSession implements Runnable {
	private DatagramSocket m_Socket = null;
	public static final int UDP_DATAGRAM_SIZE = 65535;
	public static final int UDP_BUFFER_SIZE = 262144;

	private int m_ListenPort = 0;
	private InetAddress tempHostAddr = null;
	private int tempHostPort = -1;


	protected UDPSession(String host, int port, DatagramSocket skt, boolean startThread) throws UnknownHostException, SocketException {
		m_Socket = skt;
		setHost(host,port);

		m_Socket.setReceiveBufferSize(UDP_BUFFER_SIZE);
		m_Socket.setSendBufferSize(UDP_BUFFER_SIZE);
		
		if( startThread ) {
			Thread t = new Thread(this);
			t.start();
		}
		
	}

	public DatagramSocket getDatagramSocket(){
		return m_Socket;
	}

	protected void setLocalPort(int port) {
		m_ListenPort = port;
	}

	protected void listen() {
		Thread t = new Thread(this);
		t.start();
	}

	protected void setHost(String host, int port) throws UnknownHostException {
		tempHostAddr = InetAddress.getByName(host);
		tempHostPort = port;
		m_Socket.connect(tempHostAddr, tempHostPort);
	}

	public void run() {
		// One 65535-byte buffer is reused for every datagram, so the data handed to onDatagram is
		// overwritten by the next receive. The length is reset before each receive because receive
		// shrinks it to the size of the last datagram.
		byte[] buf = new byte[UDP_DATAGRAM_SIZE];
		DatagramPacket pkt = new DatagramPacket(buf, buf.length);
		
		while (true) {
			pkt.setLength(buf.length);
			try {
				m_Socket.receive(pkt);
				String inetAddr = pkt.getAddress().getHostAddress();
				int port = pkt.getPort();
				// 상대 주소가 바뀌면 새 주소로 다시 연결한다
				if( !tempHostAddr.getHostAddress().equals(inetAddr) || tempHostPort != port ) {					
					tempHostAddr = InetAddress.getByName(inetAddr);
					tempHostPort = port;
					m_Socket.connect(tempHostAddr, tempHostPort);
				}
				onDatagram(pkt);
			} catch (IOException e) {
				e.printStackTrace();
				Log.getInstance().print1(e.getMessage(), true);
				return;
			}
		}
	}

	abstract public void onDatagram(DatagramPacket packet);

	public void send(RUDPPacket packet) throws IOException {
		byte[] data = packet.getRUDPData();
		DatagramPacket pkt = new DatagramPacket(data,data.length);
		m_Socket.send(pkt);
	}

	public void close() {
		m_Socket.close();
	}

	abstract public void onClose();

	public boolean isClosed() {
		return m_Socket.isClosed();
	}
}
