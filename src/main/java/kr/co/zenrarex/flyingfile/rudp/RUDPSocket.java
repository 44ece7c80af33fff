/*
 * Presents the RUDP session as a stream socket. Bytes delivered by the session are fed into an
 * RUDPInputStream, and writers use an RUDPOutputStream bound to this session. Each slide of the
 * send window wakes threads waiting on the output stream, and onClose closes both streams when the
 * session shuts down.
 */
package kr.co.zenrarex.flyingfile.rudp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;

import kr.co.zenrarex.flyingfile.util.Log;

/**
 *
 * RUDPSocket
 *
 */
public class RUDPSocket extends RUDPSession {
	int nSendCnt = 0;	
	int nACKCnt =0;
	private RUDPInputStream inputStream = null;
	private RUDPOutputStream outputStream = null;
	
	/**
	 * RUDP 통신을 위한 RUDPSession의 생성자
	 * 
	 * @param host
	 * @param port
	 * @param skt
	 * @param startThread
	 * @throws IOException
	 */
	public RUDPSocket(String host, int port, DatagramSocket skt, boolean startThread) throws IOException {
		super(host, port, skt, startThread);
		inputStream = new RUDPInputStream();
		outputStream = new RUDPOutputStream(this);
	}
	
	/**
	 * Replaces both streams with new ones without closing the old ones, so later data goes only to
	 * the new input stream.
	 */
	public void initStream(){
		Log.e("KHY", "RUDP initStream()");
		if( inputStream != null) {
			inputStream = null;
		}
		
		if( outputStream != null ) {
			outputStream = null;
		}
		
		inputStream = new RUDPInputStream();
		outputStream = new RUDPOutputStream(this);
	}

	/**
	 * OutputStream 객체 반환
	 * 
	 * @return outputStream
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * InputStream 객체 반환
	 * 
	 * @return inputStream
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public void onClose() {
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onData(byte[] data) throws IOException {
		inputStream.putData(data);
	}

	@Override
	public void onSlideWindow(int len) {
		// notifyAll needs the output stream's monitor; it wakes every thread waiting on that
		// monitor once the window has freed len bytes.
		synchronized (outputStream) {
			outputStream.notifyAll();
		}
	}

}
