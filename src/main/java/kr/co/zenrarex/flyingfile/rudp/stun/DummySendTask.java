/*
 * Each run sends the STUN host a keep-alive datagram made of a CRC32, the dummy-packet type byte
 * and this client's 64-byte key, over the client's public socket.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.TimerTask;
import java.util.zip.CRC32;

import kr.co.zenrarex.flyingfile.rudp.util.Utils;

public class DummySendTask extends TimerTask {

	private IStunClient client = null;

	public DummySendTask(IStunClient client){
		this.client = client;
	}

	@Override
	public void run() {
		try {
			byte[] typebuf = new byte[]{(byte)IStunClient.TYPE_RECV_DUMMYPACKET};
			byte[] keybuf = new byte[IStunClient.SIZE_OF_DEVICEUUID];

			byte[] keyBuf = client.getKey().getBytes("utf-8"); 
			// Needs a key of at least 64 UTF-8 bytes; a shorter one makes arraycopy throw, which
			// is printed and skips this send.
			System.arraycopy(keyBuf, 0, keybuf, 0, keybuf.length);

			byte[] crcSource = new byte[typebuf.length + keybuf.length];
			System.arraycopy(typebuf, 0, crcSource, 0, typebuf.length);
			System.arraycopy(keybuf, 0, crcSource, 0 + typebuf.length, keybuf.length);
			int posc = 0 + typebuf.length + keybuf.length;

			// crc 설정
			CRC32 crc = new CRC32();
			// Checksum over the 65 bytes of type plus key; it is placed before them in the
			// datagram.
			crc.update(crcSource, 0, crcSource.length);

			byte[] crcbuf = Utils.longtoByteArray(crc.getValue());

			byte[] sendBuf = new byte[crcbuf.length + typebuf.length + keybuf.length];

			System.arraycopy(crcbuf, 0, sendBuf, 0, crcbuf.length);
			int posCRC = crcbuf.length + 0;

			System.arraycopy(typebuf, 0, sendBuf, posCRC, typebuf.length);
			int posTY = posCRC + typebuf.length;

			System.arraycopy(keybuf, 0, sendBuf, posTY, keybuf.length);

			InetAddress serverAddr = InetAddress.getByName(IStunClient.STUNSERVER_HOST);
			DatagramPacket packet = new DatagramPacket(sendBuf, sendBuf.length,serverAddr,IStunClient.STUNSERVER_PORT);

			// Failures, including name resolution, are caught per run, so the Timer keeps firing.
			client.getPublicSocket().send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
