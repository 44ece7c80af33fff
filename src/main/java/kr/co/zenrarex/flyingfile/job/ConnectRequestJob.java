/*
 * Retransmits one prepared UDP connect packet until another thread calls setSuccess(true) on
 * receiving the reply. The caller supplies the socket and packet, runs this job on its own thread,
 * and run checks success before each send. sendsuccess turns true after the first send that does
 * not throw.
 */
package kr.co.zenrarex.flyingfile.job;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.zip.CRC32;

import kr.co.zenrarex.flyingfile.rudp.util.Utils;
import kr.co.zenrarex.flyingfile.util.Log;

/**
 * 연결을 요청할때 보내는 connectPacket 의 true 값을 기다릴때 사용됨 <br/> 
 *
 */
public class ConnectRequestJob implements Runnable {
	private volatile boolean success = false;
	private volatile boolean sendsuccess = false; // read in a busy loop by the connecting thread
	private DatagramSocket socket;
	private DatagramPacket p;
    private String TAG = "";

	public ConnectRequestJob(DatagramSocket socket, DatagramPacket p,String TAG) {
		this.socket = socket;
		this.p = p;
        this.TAG = TAG;
		// Logging here means a packet shorter than 8 bytes already fails in the constructor, since
		// System.arraycopy throws.
		getPacketCrc("Construct", p);
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSendsuccess() {
		return sendsuccess;
	}

	public void setSendsuccess(boolean sendsuccess) {
		this.sendsuccess = sendsuccess;
	}

	public void run() {
		// At most 3 sends, each followed by a 2-second sleep, so run lasts about 6 seconds without
		// a reply; success is only checked before a send, so a reply during the last sleep does
		// not shorten it.
		for (int i = 0; i < 3; i++) {
			Log.d("KHY",TAG+"여기서 11을 쏘자~~~~~!!!!");
			if (isSuccess()) 
				break;
			try {
                Log.d("KHY",TAG+"send Before");
				getPacketCrc(TAG, p);            
                Log.d("KHY",TAG+"send Before1");
				socket.send(p);
				setSendsuccess(true);
				Log.d("KHY",TAG+"send End");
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
	 * Copies the packet's valid bytes and logs the first 8 as a long via Utils.byteArraytoLong.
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
