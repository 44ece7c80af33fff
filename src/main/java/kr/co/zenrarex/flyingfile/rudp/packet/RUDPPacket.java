/*
 * Encodes and decodes packets with a 10-byte header: the sequence number in bytes 0–3 and the ack
 * number in bytes 4–7, both big-endian, then a two-byte control field whose second byte (index 9)
 * carries the ControlBit flags. One builder wraps header plus payload in a packet object. The
 * other returns a raw array that also holds a 2-byte window size and, when there is a payload, an
 * 8-byte CRC32 before it. Readers copy bytes out of the stored array on each call, so each flag
 * check rebuilds a ControlBit.
 */
package kr.co.zenrarex.flyingfile.rudp.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class RUDPPacket {

	/**
	 * Sum of the three header fields, 4 + 4 + 2; both generators start sizing from it.
	 */
	public static final int HEADER_LENGTH = 10; 	//seq (4 byte), ack (4 byte), control bit (2 byte)
	private byte[] rUDPPacket = null;				//패킷

	/**
	 * Wraps the given array without copying; the generator hands over the buffer it has just
	 * built.
	 */
	private RUDPPacket(byte[] _data){
		rUDPPacket = _data;
	}
	
	/**
	 * Copies only the first length bytes, so a larger buffer can be trimmed; throws if length
	 * exceeds the source array.
	 */
	public RUDPPacket(byte[] _data,int length){
		rUDPPacket = new byte[length];
		System.arraycopy(_data, 0, rUDPPacket, 0, length);
	}
	
	public byte[] getRUDPData(){
		return rUDPPacket;
	}
	
	/**
	 * 데이터 패킷 생성
	 * @param _seq 시퀀스번호
	 * @param _ack 응답번호
	 * @param _ctrlBit 제어비트
	 * @param packetData 데이터
	 * @return RUDP 패킷 데이터(헤더 + 패킷 데이터가 붙음)
	 */
	
	public static RUDPPacket generateRUDPDataPacket(int _seq, int _ack, byte _ctrlBit, int windowSize, byte[] packetData, boolean flag){
		int length = HEADER_LENGTH;
		if(packetData != null && packetData.length>0){
			length += packetData.length;
		}

		byte[] buf = new byte[length];   

		// seq 번호 설정
		byte[] seq = intToByteArray(_seq);
		System.arraycopy(seq, 0, buf, 0, seq.length);
		int curIndex = 0+seq.length;

		// ack 번호 설정
		byte[] ack = intToByteArray(_ack);
		System.arraycopy(ack, 0, buf, curIndex, ack.length);
		curIndex += ack.length;

		// control bit 설정
		byte[] ctrlByteArr = new byte[2];
		// Index 0 of the control field stays zero and only the low byte is set, which is why the
		// readers look at index 9.
		ctrlByteArr[1] = _ctrlBit;
		System.arraycopy(ctrlByteArr, 0, buf, curIndex, ctrlByteArr.length);
		curIndex += ctrlByteArr.length;

		//data 설정
		if(packetData != null && packetData.length>0){
			System.arraycopy(packetData, 0, buf, curIndex, packetData.length);
			curIndex += packetData.length;
		}


		RUDPPacket packet = new RUDPPacket(buf);
		return packet;
	}
	
	
	public static byte[] generateRUDPDataPacket(int _seq, int _ack, byte _ctrlBit,int windowSize,  byte[] packetData){
		// header + window size (2 byte)
		int length = HEADER_LENGTH + 2;
		if(packetData != null && packetData.length>0) {
			// crc (8 byte) + data
			length += 8 + packetData.length;
		}

		byte[] buf = new byte[length];   

		// seq 번호 설정
		byte[] seq = intToByteArray(_seq);
		System.arraycopy(seq, 0, buf, 0, seq.length);
		int curIndex = 0+seq.length;

		// ack 번호 설정
		byte[] ack = intToByteArray(_ack);
		System.arraycopy(ack, 0, buf, curIndex, ack.length);
		curIndex += ack.length;

		// control bit 설정
		byte[] ctrlByteArr = new byte[2];
		ctrlByteArr[1] = _ctrlBit;
		System.arraycopy(ctrlByteArr, 0, buf, curIndex, ctrlByteArr.length);
		curIndex += ctrlByteArr.length;

		//setwindowsize
		byte[] windowsizeByte = chartoByteArray((char)windowSize);
		System.arraycopy(windowsizeByte, 0, buf, curIndex, windowsizeByte.length);
		curIndex += windowsizeByte.length;
		
		//data 설정
		if(packetData != null && packetData.length>0){
			// crc 설정
			CRC32 crc = new CRC32();
			crc.update(packetData, 0, packetData.length);
			// CRC32 values fit in 32 bits, so the first four of these eight big-endian bytes are
			// always zero.
			byte[] crcBytes = longtoByteArray(crc.getValue());
			System.arraycopy(crcBytes, 0, buf, curIndex, crcBytes.length);
			curIndex += crcBytes.length;

			System.arraycopy(packetData, 0, buf, curIndex, packetData.length);
			curIndex += packetData.length;
		}
		return buf;
	}
	
	/**
	 * 제어비트 생성
	 * @param _isURG URG 플래그 
	 * @param _isACK ACK 플래그
	 * @param _isPSH PSH 플래그
	 * @param _isRST RST 플래그
	 * @param _isSYN SYN 플래그
	 * @param _isFIN FIN 플래그
	 * @return 제어비트
	 */
	public static byte generateControlBit(boolean _isURG, boolean _isACK, boolean _isPSH, boolean _isRST, boolean _isSYN, boolean _isFIN){
		// Each setter adds its flag once to a zero byte, e.g. ACK and SYN give 0x10 + 0x02 = 0x12.
		ControlBit controlBit = new ControlBit();
		controlBit.setURG(_isURG);
		controlBit.setACK(_isACK);
		controlBit.setPSH(_isPSH);
		controlBit.setRST(_isRST);
		controlBit.setSYN(_isSYN);
		controlBit.setFIN(_isFIN);
		
		return controlBit.getControlBit();
	}
	
	/**
	 * 시퀀스번호 추출
	 * @return 시퀀스번호
	 */
	public int getSeq(){
		byte[] seqBuf = new byte[4];
		System.arraycopy(rUDPPacket, 0, seqBuf, 0, seqBuf.length);
		// Reads bytes 0–3 most significant first, matching how the generators write the sequence
		// number.
		return byteArrayToInt(seqBuf, ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * 응답번호 추출
	 * @return 응답번호
	 */
	public int getAck(){
		byte[] buf = new byte[4];
		System.arraycopy(rUDPPacket, 4, buf, 0, buf.length);
		return byteArrayToInt(buf, ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * SYN 플래그 존재유무 
	 * @return
	 */
	public boolean isSYN(){
		byte[] ctrlByteArr = new byte[1];
		System.arraycopy(rUDPPacket, 9, ctrlByteArr, 0, ctrlByteArr.length);
		ControlBit controlBit = new ControlBit(ctrlByteArr[0]);
		return controlBit.isSYN();
	}
	
	/**
	 * ACK 플래그 존재유무 
	 * @return
	 */
	public boolean isACK(){
		// On a packet shorter than 10 bytes, arraycopy throws here; the exception is printed, the
		// array keeps its zero byte, and the method returns false.
		byte[] ctrlByteArr = null;
		try {
			ctrlByteArr = new byte[1];
			System.arraycopy(rUDPPacket, 9, ctrlByteArr, 0, ctrlByteArr.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ControlBit controlBit = new ControlBit(ctrlByteArr[0]);
		return controlBit.isACK();
	}
	
	/**
	 * URG 플래그 존재유무 
	 * @return
	 */
	public boolean isURG(){
		byte[] ctrlByteArr = new byte[1];
		System.arraycopy(rUDPPacket, 9, ctrlByteArr, 0, ctrlByteArr.length);
		ControlBit controlBit = new ControlBit(ctrlByteArr[0]);
		return controlBit.isURG();
	}
	
	/**
	 * PSH 플래그 존재유무 
	 * @return
	 */
	public boolean isPSH(){
		byte[] ctrlByteArr = new byte[1];
		System.arraycopy(rUDPPacket, 9, ctrlByteArr, 0, ctrlByteArr.length);
		ControlBit controlBit = new ControlBit(ctrlByteArr[0]);
		return controlBit.isPSH();
	}
	
	/**
	 * RST 플래그 존재유무 
	 * @return
	 */
	public boolean isRST(){
		byte[] ctrlByteArr = new byte[1];
		System.arraycopy(rUDPPacket, 9, ctrlByteArr, 0, ctrlByteArr.length);
		ControlBit controlBit = new ControlBit(ctrlByteArr[0]);
		return controlBit.isRST();
	}
	
	/**
	 * FIN 플래그 존재유무 
	 * @return
	 */
	public boolean isFIN(){
		byte[] ctrlByteArr = new byte[1];
		System.arraycopy(rUDPPacket, 9, ctrlByteArr, 0, ctrlByteArr.length);
		ControlBit controlBit = new ControlBit(ctrlByteArr[0]);
		return controlBit.isFIN();
	}
	
	
	/**
	 * 체크섬 번호 추출
	 * @return 체크섬번호
	 */
	public long getCheckSum(){
		byte[] buf = new byte[8];
		// Offset 12 follows the 10-byte header and the 2-byte window size of the array-returning
		// generator.
		System.arraycopy(rUDPPacket, 12, buf, 0, buf.length);
		return byteArraytoLong(buf);
	}
	
	/**
	 * 데이터 추출
	 * @return 데이터
	 */
	public byte[] getData(){
		// Copies everything after the first 10 bytes; for a 10-byte packet the result is an empty
		// array.
		byte[] data = new byte[rUDPPacket.length-HEADER_LENGTH];
		System.arraycopy(rUDPPacket, 10, data, 0, data.length);
		return data;
	}
	
	
	public int getWindowSize(){
		return 0;
	}
	
	/**
	 * 서버로 연결 요청 패킷인지 확인
	 * @return
	 */
	public boolean isRequestConnect(){
		// True only for SYN with no other flag, i.e. control byte 0x02.
		return this.isSYN() && !this.isACK() && !this.isFIN() && !this.isPSH() && !this.isRST() && !this.isURG();
	}
	
	/**
	 * 순수 데이터 패킷인지 확인
	 * @return
	 */
	public boolean isData(){
		// True when all six flags are clear; each call reads the control byte six times.
		return !this.isSYN() && !this.isACK() && !this.isFIN() && !this.isPSH() && !this.isRST() && !this.isURG();
	}
	
	/**
     * int 값을 4바이트 배열로 변환한다.
     */
    private static byte[] intToByteArray(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        // putInt writes in the buffer's default big-endian order, and order() affects only later
        // accesses, so the array holds the most significant byte first.
        bb.putInt(value);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.array();
    }
	
    /**
     * Right-aligns the input into four bytes. Shorter arrays are zero-padded in front, e.g. {0x01,
     * 0x02} becomes {0, 0, 1, 2}, which is 258 in big-endian. Longer arrays keep only their last
     * four bytes.
     */
    private static int byteArrayToInt(byte[] arr, ByteOrder order){
    	ByteBuffer bb = ByteBuffer.allocate(4);
    	byte[] arr2 = new byte[4];
    	for(int i=0; i<4; i++){
    		if((arr.length+i)<4){
    			arr2[i] = 0x00;
    		}else{
    			arr2[i] = arr[arr.length+i-4];
    		}
    	}
    	bb = ByteBuffer.wrap(arr2);
    	bb.order(order);
    	return bb.getInt();
    }
    
    private static byte[] chartoByteArray(char value){
    	byte[] buf = new byte[2];
    	buf[0] = (byte)((value >> 8) & 0xFF);
    	buf[1] = (byte)((value >> 0) & 0xFF);
    	return buf;
    }
    
    private static char byteArraytoChar(byte[] buf){
    	// Null or wrong-length input returns 0 instead of throwing.
    	if(buf == null || buf.length != 2) return 0x0;
        char sum = 0x00;
        sum =   (char)((long)(buf[0] & 0xFF) << 8
               | (long)(buf[1] & 0xFF) << 0 );
        return sum;
    }
    
    private static byte[] longtoByteArray(long value){
    	byte[] buf = new byte[8];
    	buf[0] = (byte)(((value >> 56) & 0xFF));
    	buf[1] = (byte)(((value >> 48) & 0xFF));
    	buf[2] = (byte)(((value >> 40) & 0xFF));
    	buf[3] = (byte)(((value >> 32) & 0xFF));
    	buf[4] = (byte)(((value >> 24) & 0xFF));
    	buf[5] = (byte)(((value >> 16) & 0xFF));
    	buf[6] = (byte)(((value >> 8) & 0xFF));
    	buf[7] = (byte)(((value >> 0) & 0xFF));
    	return buf;
    }
    
    private static long byteArraytoLong(byte[] buf){
    	// Returns 0 for null or non-8-byte input; otherwise combines the bytes most significant
    	// first, masking each with 0xFF so negative bytes don't sign-extend.
    	if(buf == null || buf.length != 8) return 0x0;
        long sum = 0x00;
        sum =  (long)(buf[0] & 0xFF) << 56
               | (long)(buf[1] & 0xFF) << 48
               | (long)(buf[2] & 0xFF) << 40
               | (long)(buf[3] & 0xFF) << 32
               | (long)(buf[4] & 0xFF) << 24
               | (long)(buf[5] & 0xFF) << 16
               | (long)(buf[6] & 0xFF) << 8
               | (long)(buf[7] & 0xFF) << 0 ;
        return sum;
    }
    
}
