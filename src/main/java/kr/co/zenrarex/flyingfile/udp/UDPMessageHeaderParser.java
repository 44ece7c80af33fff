/*
 * Decodes received datagrams whose first 8 bytes hold a CRC32 of the rest. Each entry point copies
 * the received bytes, recomputes the CRC over everything after those 8 bytes, and stops on a
 * mismatch; only then does it read fields in an order set by the connection mode. The callback
 * form of parse dispatches type, sequence, sender addressing and payload to a listener, and the
 * other methods return the payload, the key or a type-and-key pair. The mode and size constants
 * come from UDP, and a single lazily created instance is shared.
 */
package kr.co.zenrarex.flyingfile.udp;

import java.net.DatagramPacket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import kr.co.zenrarex.flyingfile.callback.StunDirectParserParam;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.UnitTransfer;

public class UDPMessageHeaderParser extends UDP {
	 private static UDPMessageHeaderParser instance;
	 
	 public static UDPMessageHeaderParser getInstance() {
		 if(instance == null) {
			 instance = new UDPMessageHeaderParser();
		 }
		 return instance;
	 }
	 
		 /**
		  * Returns false for a null packet or a CRC mismatch and true once fields are read; a null
		  * callback means the fields are read but delivered nowhere. A packet shorter than the
		  * fields being read makes ByteBuffer.get throw BufferUnderflowException.
		  */
		 public boolean parse(int serverrelay, DatagramPacket packet, UDPMessageHeaderParserCallback callback) throws Exception {
			 
			 if(packet == null) {
				 return false;
			 }
			 
			 Log.d("KHY" , "parse(), port " + packet.getPort());
			 
			 // The sender's address and port go into the domain so the callback knows where the
			 // message came from.
			 UDPMessageDomain  domain = new UDPMessageDomain();
			 domain.setHost(packet.getAddress().getHostAddress());
			 domain.setServerrelay(serverrelay);
			 domain.setPort(packet.getPort());
				
			 Log.d("KHY", "packet.getLength(): " + packet.getLength());
			 
			
			// Only getLength() bytes are copied, so the buffer's capacity equals the received
			// length and every later "capacity - position" size counts received bytes only.
			ByteBuffer buffer = ByteBuffer.allocate(packet.getLength()); 
			buffer.put(packet.getData(), 0, packet.getLength());
			((Buffer) buffer).position(0);

			//Checksum
			byte[] arrChecksum = new byte[8]; 
			buffer.get(arrChecksum, 0, arrChecksum.length);
			
			// The checksum field is 8 bytes read as a long, although a CRC32 value fits in 32
			// bits.
			long nChecksum = UnitTransfer.getInstance().byteArraytoLong(arrChecksum);
	    	Checksum objChecksum = new CRC32();  
	    	
			byte[] arrData = new byte[buffer.capacity() - arrChecksum.length];
			buffer.get(arrData, 0, arrData.length);
			objChecksum.update(arrData, 0, arrData.length);
			long nNewChecksum = objChecksum.getValue();
			
			LogWrapper.getInstance().print("CRC : " + nChecksum + "," + nNewChecksum);
			if(nChecksum != nNewChecksum) {
				LogWrapper.getInstance().print("CRC가 다름");
				return false;
			}
			
			//Checksum 다음 위치로 이동
			((Buffer) buffer).position(arrChecksum.length);
			
			//Type
			
			if(serverrelay == M_SERVER_DIRECT) { // 직접연결
				LogWrapper.getInstance().print("직접연결로 파싱");
				// In direct mode the 2-byte sequence comes right after the checksum, followed by a
				// single type byte.
				byte[] arrSequence = new byte[2];
				buffer.get(arrSequence, 0, arrSequence.length);
				char nSequence = UnitTransfer.getInstance().byteArraytoChar(arrSequence);
				 

				Log.d("KHY", "nSequence: " + nSequence);
				
				
				byte[] arrType = new byte[1]; 
				buffer.get(arrType, 0, arrType.length);
				int nType = (int)arrType[0];
				
				//일부러 무조건 unsinged int 로 변환함 
			 	if(nType < 0 ) {
			 		// Java bytes are signed, so this maps them to 0..255; for example, a type byte
			 		// of 0x97 reads as -105, and -105 + 256 = 151 (P_SEND_FILE_DELETE).
			 		nType = 256 +nType;
			 	}
			 	
				// Everything after the type byte is payload; it can be zero bytes long.
				byte[] arrData2 = new byte[buffer.capacity() - buffer.position()];
				buffer.get(arrData2, 0, arrData2.length);

				
				Log.d("KHY", "직접연결 packet.nType(): " + nType);
				
				
				// Types 111 and 112 only trigger a log line; dispatch below is the same for them.
				if(nType == 111 || nType == 112) {
					
					Log.d("aa", "aa");
				}
				
				
				if(callback != null) {
					callback.onMessage(nType, nSequence, domain, arrData2);
				}
			
		
				 
			 } else { // 서버 중계
				LogWrapper.getInstance().print("서버경유로 파싱");
				// In relay mode the leading type byte is read only to step past it; the message
				// type is the second type byte further on.
				byte[] arrType = new byte[1]; 
				buffer.get(arrType, 0, arrType.length);
				//Target 유저키값
				byte[] arrTargetUUID = new byte[SIZE_OF_UUID]; 
				buffer.get(arrTargetUUID, 0, arrTargetUUID.length);
				domain.setMyUUID(new String(arrTargetUUID, "utf-8"));		
			
				//그쪽에서 자기 유저키값
				byte[] arrMyUUID = new byte[SIZE_OF_UUID]; 
				buffer.get(arrMyUUID, 0, arrMyUUID.length);
				domain.setTargetUUID(new String(arrMyUUID, "utf-8"));
				
				byte[] arrSequence = new byte[2];
				buffer.get(arrSequence, 0, arrSequence.length);
			 	char nSequence = UnitTransfer.getInstance().byteArraytoChar(arrSequence);
				
				byte[] arrType2 = new byte[1]; 
				buffer.get(arrType2, 0, arrType2.length);
			 	int nType = (int)arrType2[0];
			 
				
				//일부러 무조건 unsinged int 로 변환함 
			 	if(nType < 0 ) {
			 		nType = 256 +nType;
			 	}
			 	
				Log.d("KHY", "서버경유 packet.nType(): " + nType);
			 	
				
				byte[] arrData2 = new byte[buffer.capacity() - buffer.position()];
				buffer.get(arrData2, 0, arrData2.length);
				
				if(callback != null) {
					callback.onMessage(nType, nSequence, domain, arrData2);
				}
	
			 }
			 return true;
		 }
	 

		
		/**
		 * Returns only the payload, or null for a null packet or a CRC mismatch. Unlike the
		 * callback form it also handles M_SERVER_STUN, and it leaves the type byte inside the
		 * returned array instead of decoding it.
		 */
		public byte[] parse(int serverrelay, DatagramPacket packet) throws Exception {
			 
			 if(packet == null) {
				 return null;
			 }
			 
			 UDPMessageDomain  domain = new UDPMessageDomain();
			 domain.setHost(packet.getAddress().getHostAddress());
			 domain.setServerrelay(serverrelay);
			 domain.setPort(packet.getPort());
	
			ByteBuffer buffer = ByteBuffer.allocate(packet.getLength()); 
			buffer.put(packet.getData(), 0, packet.getLength());
			((Buffer) buffer).position(0);

			//Checksum
			byte[] arrChecksum = new byte[8]; 
			buffer.get(arrChecksum, 0, arrChecksum.length);
			
			long nChecksum = UnitTransfer.getInstance().byteArraytoLong(arrChecksum);
	    	Checksum objChecksum = new CRC32();  
	    	
			byte[] arrData = new byte[buffer.capacity() - arrChecksum.length];
			buffer.get(arrData, 0, arrData.length);
			objChecksum.update(arrData, 0, arrData.length);
			long nNewChecksum = objChecksum.getValue();
			
			if(nChecksum != nNewChecksum) {
				return null;
			}
			
			//Checksum 다음 위치로 이동
			((Buffer) buffer).position(arrChecksum.length);
			
			//Type
			 if(serverrelay == M_SERVER_DIRECT) { // 직접연결
				
				// Only the 2-byte sequence is skipped, so the returned array starts with the type
				// byte.
				byte[] arrSequence = new byte[2];
				buffer.get(arrSequence, 0, arrSequence.length);
				
				byte[] arrData2 = new byte[buffer.capacity() - buffer.position()];
				buffer.get(arrData2, 0, arrData2.length);

				return arrData2;
				 
			 } else if(serverrelay == M_SERVER_STUN) {
				 // StunServer메세지는 바로 바디부터 파싱
					byte[] arrData2 = new byte[buffer.capacity() - buffer.position()];
					buffer.get(arrData2, 0, arrData2.length);

					return arrData2; 
				 
			 } else { // 서버 중계 
				// The first type byte, both 64-byte UUIDs and the sequence are skipped; the
				// returned array begins with the second type byte.
				byte[] arrType = new byte[1]; 
				buffer.get(arrType, 0, arrType.length);

				//Target 유저키값
				byte[] arrTargetUUID = new byte[SIZE_OF_UUID]; 
				buffer.get(arrTargetUUID, 0, arrTargetUUID.length);
							
				//그쪽에서 자기 유저키값
				byte[] arrMyUUID = new byte[SIZE_OF_UUID]; 
				buffer.get(arrMyUUID, 0, arrMyUUID.length);
				domain.setTargetUUID(new String(arrMyUUID, "utf-8"));
				
				byte[] arrSequence = new byte[2];
				buffer.get(arrSequence, 0, arrSequence.length);
				
				byte[] arrData2 = new byte[buffer.capacity() - buffer.position()];
				buffer.get(arrData2, 0, arrData2.length);
			
				return arrData2;
			 }
	
		 }
		
		
		/**
		 * Reads the 64-byte key that follows the checksum, the 2-byte sequence and the type byte,
		 * whatever the connection mode; returns null for a null packet or a CRC mismatch.
		 */
		public String keyParse(DatagramPacket packet) throws Exception {
			 
			 if(packet == null) {
				 return null;
			 }
			 
			 ByteBuffer buffer = ByteBuffer.allocate(packet.getLength()); 
			 buffer.put(packet.getData(), 0, packet.getLength());
			 ((Buffer) buffer).position(0);
	
			//Checksum
			byte[] arrChecksum = new byte[8]; 
			buffer.get(arrChecksum, 0, arrChecksum.length);
			
			long nChecksum = UnitTransfer.getInstance().byteArraytoLong(arrChecksum);
	    	Checksum objChecksum = new CRC32();  
	    	
			byte[] arrData = new byte[buffer.capacity() - arrChecksum.length];
			buffer.get(arrData, 0, arrData.length);
			objChecksum.update(arrData, 0, arrData.length);
			long nNewChecksum = objChecksum.getValue();
			
			if(nChecksum != nNewChecksum) {
				return null;
			}
			
			//Checksum 다음 위치로 이동
			((Buffer) buffer).position(arrChecksum.length);
			
			
			byte[] arrSequence = new byte[2];
			buffer.get(arrSequence, 0, arrSequence.length);
			
 			byte[] arrType = new byte[1]; 
			buffer.get(arrType, 0, arrType.length);
			// The type is decoded only for the log line, using the same +256 correction for
			// negative bytes.
			int nType2= (int)arrType[0];
			Log.d("KHY", "!!!!!!!!!!!!!connectStunDirect nType: !!!!!!!!!!!!!!!!!!" + ( nType2 < 0 ? 256+nType2 : nType2));

			byte[] arrTargetUUID = new byte[SIZE_OF_UUID]; 
			buffer.get(arrTargetUUID, 0, arrTargetUUID.length);
			
			String target = new String(arrTargetUUID, "utf-8");
						
		 	return target;
		 }
		
		
		
		/**
		 * Uses the same layout as keyParse but returns both the type and the key; serverrelay is
		 * only recorded in the domain and does not change what is read. Returns null for a null
		 * packet or a CRC mismatch.
		 */
		public StunDirectParserParam StunDirectparse(int serverrelay, DatagramPacket packet) throws Exception {
			 
			 if(packet == null) { 
				 Log.d("KHY", "으아아아아아아앙 Null");
				 return null;
			 }
			 
			 StunDirectParserParam objResult = new StunDirectParserParam();
			 
			 Log.d("KHY", "StunDirectparse packetSize: " + packet.getLength());
			 
			 UDPMessageDomain  domain = new UDPMessageDomain();
			 domain.setHost(packet.getAddress().getHostAddress());
			 domain.setServerrelay(serverrelay);
			 domain.setPort(packet.getPort());
	
			ByteBuffer buffer = ByteBuffer.allocate(packet.getLength()); 
			buffer.put(packet.getData(), 0, packet.getLength());
			((Buffer) buffer).position(0);

			//Checksum
			byte[] arrChecksum = new byte[8]; 
			buffer.get(arrChecksum, 0, arrChecksum.length);
			
			long nChecksum = UnitTransfer.getInstance().byteArraytoLong(arrChecksum);
	    	Checksum objChecksum = new CRC32();  
	    	
			byte[] arrData = new byte[buffer.capacity() - arrChecksum.length];
			buffer.get(arrData, 0, arrData.length);
			objChecksum.update(arrData, 0, arrData.length);
			long nNewChecksum = objChecksum.getValue();
			
			if(nChecksum != nNewChecksum) {
				return null;
			}
			
			//Checksum 다음 위치로 이동
			((Buffer) buffer).position(arrChecksum.length);
			
			
			byte[] arrSequence = new byte[2];
			buffer.get(arrSequence, 0, arrSequence.length);
			
 			byte[] arrType = new byte[1]; 
			buffer.get(arrType, 0, arrType.length);
			int nType2= (int)arrType[0];
			Log.d("KHY", "StunDirectparse nType: " + ( nType2 < 0 ? 256+nType2 : nType2));
			byte[] arrTargetUUID = new byte[SIZE_OF_UUID]; 
			buffer.get(arrTargetUUID, 0, arrTargetUUID.length);

			String target = new String(arrTargetUUID, "utf-8");
			
			
			// The raw signed byte is stored, so a reader of bType must do its own 0..255
			// conversion.
			objResult.setbType(arrType);
			objResult.setbTargetKey(target);
			
		 	return objResult;
		 }

	 
		
		
		
		
		
}
