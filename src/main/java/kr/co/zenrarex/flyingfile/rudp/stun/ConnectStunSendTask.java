/*
 * Each run builds one request to the STUN host carrying the target's key and this client's key,
 * protected by a CRC32. It sends the request on the client's public socket and, when scheduled
 * repeatedly, resends until its Timer is cancelled.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.TimerTask;
import java.util.zip.CRC32;

import kr.co.zenrarex.flyingfile.rudp.util.Utils;

/**
 * 
 * STUN 서버로 상대편의 공인 IP, Port 를 요청 패킷을 보낸다
 *
 */
public class ConnectStunSendTask extends TimerTask {

	/**
	 * Same value as IStunClient.TYPE_RECV_STUN.
	 */
	public static final int TYPE = 4;
	private IStunClient client = null;
	private String targetKey = null;
	
	public ConnectStunSendTask(IStunClient client,String targetKey){
		this.client = client;
		this.targetKey = targetKey;
	}
	
	@Override
	public void run() {
		try {
			byte[] typebuf = new byte[]{(byte)TYPE};
			byte[] keyTgbuf = new byte[IStunClient.SIZE_OF_DEVICEUUID];
			byte[] keyMybuf = new byte[IStunClient.SIZE_OF_DEVICEUUID];
			
			byte[] keyTgBuf = targetKey.getBytes("utf-8"); 
			// Copies exactly 64 bytes, so a key whose UTF-8 form is shorter throws here and
			// nothing is sent; longer keys are cut to 64 bytes.
			System.arraycopy(keyTgBuf, 0, keyTgbuf, 0, keyTgbuf.length);
			
			byte[] keyMyBuf = client.getKey().getBytes("utf-8"); 
			System.arraycopy(keyMyBuf, 0, keyMybuf, 0, keyMybuf.length);
			
			byte[] crcSource = new byte[typebuf.length + keyTgbuf.length + keyMybuf.length];
			System.arraycopy(typebuf, 0, crcSource, 0, typebuf.length);
			int posTg = typebuf.length + 0;
			System.arraycopy(keyTgbuf, 0, crcSource, posTg, keyTgbuf.length);
			System.arraycopy(keyMybuf, 0, crcSource, posTg + keyTgbuf.length, keyMybuf.length);
			int posc = posTg + keyMyBuf.length;
			
			// crc 설정
			CRC32 crc = new CRC32();
			// The CRC covers the type and both keys (1 + 64 + 64 = 129 bytes) but not itself.
			crc.update(crcSource, 0, crcSource.length);
			
			byte[] crcbuf = Utils.longtoByteArray(crc.getValue());
			
			// The datagram order is CRC, type byte, target key, then own key.
			byte[] sendBuf = new byte[crcbuf.length + typebuf.length + keyTgbuf.length + keyMybuf.length];
			
			System.arraycopy(crcbuf, 0, sendBuf, 0, crcbuf.length);
			int posCRC = crcbuf.length + 0;
			
			System.arraycopy(typebuf, 0, sendBuf, posCRC, typebuf.length);
			int posTY = posCRC + typebuf.length;
			
			System.arraycopy(keyTgbuf, 0, sendBuf, posTY, keyTgbuf.length);
			System.arraycopy(keyMybuf , 0, sendBuf, posTY + keyTgbuf.length, keyMybuf.length);
			
			// The host name is resolved again on every run.
			InetAddress serverAddr = InetAddress.getByName(IStunClient.STUNSERVER_HOST);
			
			DatagramPacket packet = new DatagramPacket(sendBuf, sendBuf.length,serverAddr,IStunClient.STUNSERVER_PORT);
			client.getPublicSocket().send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
