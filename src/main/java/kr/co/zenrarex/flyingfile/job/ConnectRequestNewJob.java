/*
 * Sends a connect request over UDP up to three times, two seconds apart, until another thread
 * calls setSuccess(true). Each attempt builds a new packet from the stored message fields through
 * UDPMessageRequestFactory.buildConnect. It hands that packet to the service with
 * setDatagramPacket before sending, so the service holds the packet of the latest attempt. A
 * failed build or send is printed and the next attempt still runs after the sleep.
 */
package kr.co.zenrarex.flyingfile.job;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.zip.CRC32;

import kr.co.zenrarex.flyingfile.callback.UDPMessageRequestFactoryCallback;
import kr.co.zenrarex.flyingfile.component.service.BaseBackgroundService;
import kr.co.zenrarex.flyingfile.rudp.util.Utils;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Log;

/**
 * 연결을 요청할때 보내는 connectPacket 의 true 값을 기다릴때 사용됨 <br/> 
 *
 */
public class ConnectRequestNewJob implements Runnable {
	private volatile boolean success = false;
	private DatagramSocket socket;
    private String TAG = "";

	private UDPMessageDomain param;
	private char sequence;
	private String strKey;
	private String eMail;
	private char tempSequence;
	private BaseBackgroundService Service;
	public ConnectRequestNewJob(DatagramSocket socket, String TAG,UDPMessageDomain paramPush ,char sequencePush, String strKeyPush ,String eMailPush,char tempSequencePush ,BaseBackgroundService ServicePush) {
		this.socket = socket;
		this.param = paramPush;
		this.sequence = sequencePush;
		this.strKey = strKeyPush;
		this.eMail = eMailPush;
		this.tempSequence = tempSequencePush;
		this.Service = ServicePush;
		this.TAG = TAG;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void run() {
		for (int i = 0; i < 3; i++) {
			Log.d("KHY", TAG+"여기서 11을 쏘자~~~~~!!!!");
			if (isSuccess()) 
				break;
			try {
				// The factory takes sequence, then eMail, then strKey, which is not the
				// key-then-email order of this constructor's parameters.
				DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildConnect(param, sequence, eMail, strKey, new UDPMessageRequestFactoryCallback() {
					@Override
					public void onRequestPacketSend() {
					}
				});
				// Stored on the service before the send, so the service holds this packet even if
				// the send then throws.
				Service.setDatagramPacket(packet);
				getPacketCrc(TAG, packet);
				socket.send(packet);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the packet's valid bytes and logs the first 8 as a long via Utils.byteArraytoLong; a
	 * packet under 8 bytes makes System.arraycopy throw, which run catches like a send failure.
	 */
	public void getPacketCrc(String TAG, DatagramPacket p) {
		byte[] b = p.getData();
		int nLength = p.getLength();
		byte[] temp = new byte[nLength];
		System.arraycopy(b, 0, temp, 0, temp.length);

		byte[] byteCRC = new byte[8];
		System.arraycopy(temp, 0, byteCRC, 0, byteCRC.length);

		long nCRC = 0L;

		CRC32 checksum = new CRC32();
		int nHeaderLen = byteCRC.length;
		int nOffset = 0;
		nOffset += nHeaderLen;
		int nDataLen = temp.length - nOffset;
		checksum.update(temp, nOffset, nDataLen);

		nCRC = Utils.byteArraytoLong(byteCRC);
		Log.d("KHY",TAG+" !!!!!!!!!!!커넥트 요청함"+"  nCRC: " + nCRC);
	}

}
