package kr.co.zenrarex.flyingfile.udp;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.UnitTransfer;

public class UDP {	
	public static String REALSERVER = "";
	public static final String VALUE_OF_REALSERVER = "udp-gateway.example";
	public static final int VALUE_OF_RELAYSERVER_TCPPORT = 8080;
	public static final int VALUE_OF_RELAYSERVER_UDPPORT = 8080;
	

	

	public static String VALUE_OF_RELAYSERVER_HOST = REALSERVER;
	
	
	// 여분의 길이 기준
	public static final int SIZE_OF_UUID = 64;
	public static final int SIZE_OF_SESSIONNAME = 16;
	public static final int SIZE_OF_BUFFERSIZE = 60000;
		
	 
	// 단말세션 종료
	public static final int P_SEND_QUIT_AGENT = 13; 
	public static final int P_RECV_QUIT_AGENT = 14; 

	// 단말 로그아웃
	public static final int P_SEND_LOGOUT_AGENT = 15; 
	public static final int P_RECV_LOGOUT_AGENT = 16; 
	
	// 단말 암호변경 
	public static final int P_SEND_PASSWORD_CHANGE = 17; 
	public static final int P_RECV_PASSWORD_CHANGE = 18;  

	// 단말 EMAIL변경 
	public static final int P_SEND_EMAIL_CHANGE = 19;	 
	public static final int P_RECV_EMAIL_CHANGE = 20; 

	// 단말 ID탈퇴
	public static final int P_SEND_DROP_ACCOUNT = 21;
	public static final int P_RECV_DROP_ACCOUNT = 22;

	// Heartbeat Command
	public static final int M_SEND_HEARTBEAT = 23; 
	public static final int M_RECV_HEARTBEAT = 24; 

	// Folder 생성 
	public static final int P_SEND_CREATE_FOLDER = 25;
	public static final int P_RECV_CREATE_FOLDER = 26;
	
	// Folder or File OR Mix(Only use Move) Rename변경 
	public static final int P_SEND_RENAME = 27;
	public static final int P_RECV_RENAME = 28;

	// HDD or SDCARD 마운트
	public static final int M_SEND_MOUNT = 29;
	public static final int M_RECV_MOUNT = 30;
	
	// HDD or SDCARD 언마운트
	public static final int M_SEND_UNMOUNT = 31;
	public static final int M_RECV_UNMOUNT = 32;
	
	// 수신된 단말경로 Mobile -> Pc
	public static final int P_SEND_RECEIVEDPATH = 33;
	// 수신된 단말경로 Pc -> Mobile
	public static final int P_RECV_RECEIVEDPATH = 34;
	
	// 수신된 단말경로 Mobile -> Pc
	public static final int M_SEND_RECEIVEDPATH = 35;
	// 수신된 단말경로 Pc -> Mobile
	public static final int M_RECV_RECEIVEDPATH = 36;

	// Mobile 단말정보 Mobile -> Pc
	public static final int M_SEND_DEVICE_INFO = 37;
	// Pc 단말정보 Pc -> Mobile
	public static final int M_RECV_DEVICE_INFO = 38;
	
	// Mobile 저장소정보 Mobile -> Pc
	public static final int P_SEND_STORAGEINFO = 39;
	// Pc 저장소정보 Pc -> Mobile
	public static final int P_RECV_STORAGEINFO = 40;

	// Pc 전원종료 Mobile -> Pc
	public static final int M_SEND_PC_SHUTDOWN = 41;
	// Pc 전원종료 Pc -> Mobile	
	public static final int M_RECV_PC_SHUTDOWN = 42;

	// Pc WiFi 전환 Mobile -> Pc
	public static final int M_SEND_WIFITRANSFER = 43;
	// Pc WiFi 전환 Pc -> Mobile	
	public static final int M_RECV_WIFITRANSFER = 44;

	// 로그인 요청
	public static final int M_STUN_SEND_CONNECT = 45;
	
	// 로그아웃
	public static final int M_SEND_LOGOUT = 60;
	public static final int M_RECV_LOGOUT = 61;	

	// 파일목록 Mobile -> Pc
	public static final int P_SEND_MOBILE_FILELIST = 121;
	// 파일목록 Pc -> Mobile
	public static final int P_RECV_MOBILE_FILELIST = 122;
	
	// 파일목록 Mobile -> Pc
	public static final int M_SEND_PC_FILELIST = 123;
	// 파일목록 Pc -> Mobile
	public static final int M_RECV_PC_FILELIST = 124;
	
	// 파일목록 요청 정지
	public static final int M_SEND_LIST_CANCLE = 133;
	public static final int M_RECV_LIST_CANCLE = 134;	

	// 파일목록 요청 정지 
	public static final int M_SEND_PC_CANCLE = 131;
	public static final int M_RECV_PC_CANCLE = 132;

	// 썸네일 Mobile -> Pc
	public static final int P_SEND_MOBILE_THUMBNAIL = 141;
	// 썸네일 Pc -> Mobile
	public static final int P_RECV_MOBILE_THUMBNAIL = 142;

	// 파일삭제 Mobile -> Pc
	public static final int P_SEND_FILE_DELETE = 151;
	// 파일삭제 Pc -> Mobile
	public static final int P_RECV_FILE_DELETE = 152;

	
	// 파일다운로드 Mobile -> Pc
	public static final int P_SEND_FILE_DOWNLOAD = 101;
	// 파일다운로드 Pc -> Mobile
	public static final int P_RECV_FILE_DOWNLOAD = 102;

	// 파일업로드 Mobile -> Pc
	public static final int P_SEND_FILE_UPLOAD = 103;
	// 파일업로드 Pc -> Mobile
	public static final int P_RECV_FILE_UPLOAD = 104;

	// 파일다운로드 Mobile -> Pc
	public static final int M_SEND_FILE_DOWNLOAD = 105;
	// 파일다운로드 Pc -> Mobile
	public static final int M_RECV_FILE_DOWNLOAD = 106;

	// 파일업로드 Mobile -> Pc
	public static final int M_SEND_FILE_UPLOAD = 107;
	// 파일업로드 Pc -> Mobile
	public static final int M_RECV_FILE_UPLOAD = 108;
	
	// 파일업로드중복전송 Mobile -> Pc
	public static final int M_RECV_FILE_UPLOAD_ALREADY_TRANSFER = 110;

	// 파일다운로드중복전송 Mobile -> Pc
	public static final int M_RECV_FILE_DOWNLOAD_ALREADY_TRANSFER = 109;
	
	
	
	
	// 접속요청
	public static final int M_DIRECT_SEND_CONNECT = 0;
	public static final int M_SEND_CONNECT = 11;
	// 접속거부
	public static final int M_RECV_CONNECT_DENY = 10; 
	// 접속연결
	public static final int M_RECV_CONNECT = 12;
	
	// 인증방법
	public static final int M_SERVER_DIRECT = 370;  // 직접연결
	public static final int M_SERVER_STUN = 371;    // 공유기 자리찾고 연결
	public static final int M_SERVER_RELAY = 372;   // 서버경유 연결
	

	// 재전송 최대 횟수 
	public static final int VALUE_OF_MESSAGE_SEND_COUNT = 3; 
	// 재전송 시간 : N밀리초 주기로 재전송
	public static final int VALUE_OF_MESSAGE_INTERVAL = 2000; 
	// 재전송 최대 진행시간: N밀리초동안 응답이 안오면 멈춘다
	public static final int VALUE_OF_MESSAGE_RESPONSE_TIMEOUT = 10000;
	 
	// 최대 재전송 횟수 
	public static final int VALUE_OF_SEND_COUNT = 3;
	// 재전송 하는 시간 간격 
	public static final int VALUE_OF_INTERVAL_MILLISECOND = 2000;
	 
	// HEARTBEAT전송주기 3초
	public static final int VALUE_OF_HEARTBEAT_INTERVAL = VALUE_OF_INTERVAL_MILLISECOND + 1000; 	
	
	// TCP 접속소켓 타임아웃 
	public static final int VALUE_OF_CONNECTTIMEOUT = 5000;
	
	// 서버경유 메시지 타입 데이터
	public static final int TYPE_SERVERRELAY_DATA = 1;
	// 서버경유 메시지 타입 최초 연결
	public static final int TYPE_SERVERRELAY_DUMMY = 2;
	
	// 서버경유 소켓이 정보
	public static final int TYPE_SERVERRELAY_INFO = 5;
	
	// 파일종류별 목록 타입
	public static final int TYPE_LIST_RECEIVEDFILES = 10;
	public static final int TYPE_LIST_PICTURE  = 20;
	public static final int TYPE_LIST_MOVIE  = 30;
	public static final int TYPE_LIST_MUSIC = 40;
	public static final int TYPE_LIST_DOCUMENT = 50;
	public static final int TYPE_LIST_RECENT  = 60;
	public static final int TYPE_LIST_EXPLORER = 70;
	
	// 서버연결 준비 상태 
	public static final int VALUE_OF_RELAY_READY = 14;
	
	public UDP() { 
	}
	
	public DatagramPacket makeDatagramPacket(UDPMessageDomain domain, char nSequence, byte[] arrPayLoad) {
		if(domain == null) {
			return null;
		}
		if(domain.isServerrelay() == M_SERVER_RELAY) { // 서버경유
			try {
				byte[] arrType = new byte[]{TYPE_SERVERRELAY_DATA};
				byte[] arrTargetUUID = domain.getTargetUUID().getBytes("utf-8");
				byte[] arrMyUUID = domain.getMyUUID().getBytes("utf-8");
				byte[] arrSequence = UnitTransfer.getInstance().chartoByteArray(nSequence);
				
				
				
				Checksum objChecksum = new CRC32();  
				objChecksum.update(arrType, 0, arrType.length);
				objChecksum.update(arrTargetUUID, 0, arrTargetUUID.length); 
				objChecksum.update(arrMyUUID, 0, arrMyUUID.length);
				objChecksum.update(arrSequence, 0, arrSequence.length);
				objChecksum.update(arrPayLoad, 0, arrPayLoad.length);
				long nChecksum = objChecksum.getValue();
				byte[] arrChecksum = UnitTransfer.getInstance().longtoByteArray(nChecksum);	
				
				Log.d("KHY", "M_SERVER_RELAY nChecksum " + nChecksum);
				
				ByteBuffer buffer = ByteBuffer.allocate(arrChecksum.length + arrType.length + arrTargetUUID.length + arrMyUUID.length + arrSequence.length + arrPayLoad.length);
				buffer.put(arrChecksum);
				buffer.put(arrType);
				buffer.put(arrTargetUUID);
				buffer.put(arrMyUUID);
				buffer.put(arrSequence);
				buffer.put(arrPayLoad);
			
				return new DatagramPacket(buffer.array(), buffer.array().length, Inet4Address.getByName(domain.getHost()), domain.getPort());
			} catch (Exception e) {
				Log.e("UDP", e.toString());
			}
		} else if (domain.isServerrelay() == M_SERVER_DIRECT) { // 직접연결
			try {   			
				byte[] arrSequence = UnitTransfer.getInstance().chartoByteArray(nSequence);
				byte[] arrMyUUID = new byte[]{0};
				 
				Checksum objChecksum = new CRC32();  
				objChecksum.update(arrMyUUID, 0, arrMyUUID.length);
				objChecksum.update(arrSequence, 0, arrSequence.length); 
				objChecksum.update(arrPayLoad, 0, arrPayLoad.length);
				long nChecksum = objChecksum.getValue();
				byte[] arrChecksum = UnitTransfer.getInstance().longtoByteArray(nChecksum);	
				  
				Log.d("KHY", "M_SERVER_DIRECT nChecksum " + nChecksum);

				ByteBuffer buffer = ByteBuffer.allocate(arrChecksum.length + arrPayLoad.length + arrMyUUID.length + arrSequence.length);
				buffer.put(arrChecksum);
				buffer.put(arrMyUUID);
				buffer.put(arrSequence);			
				buffer.put(arrPayLoad);
				return new DatagramPacket(buffer.array(), buffer.array().length, Inet4Address.getByName(domain.getHost()), domain.getPort());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public DatagramPacket makeDummyPacket(UDPMessageDomain domain) {
		if(domain.isServerrelay() == M_SERVER_RELAY) { // 서버경유
			try {  
				byte[] arrType = new byte[]{TYPE_SERVERRELAY_DUMMY};
				byte[] arrMyUUID = domain.getMyUUID().getBytes("utf-8");
				
				Checksum objChecksum = new CRC32();  
				objChecksum.update(arrType, 0, arrType.length);
				objChecksum.update(arrMyUUID, 0, arrMyUUID.length);
				long nChecksum = objChecksum.getValue();
				byte[] arrChecksum = UnitTransfer.getInstance().longtoByteArray(nChecksum);	
				
				ByteBuffer buffer = ByteBuffer.allocate(arrChecksum.length + arrType.length + arrMyUUID.length);
				buffer.put(arrChecksum);
				buffer.put(arrType);
				buffer.put(arrMyUUID);
				return new DatagramPacket(buffer.array(), buffer.array().length, Inet4Address.getByName(domain.getHost()), domain.getPort());
			} catch (Exception e) {
				Log.e("UDP", e.toString());
			}
		} else {
			try { 
				ByteBuffer buffer = ByteBuffer.allocate(0);
				return new DatagramPacket(buffer.array(), buffer.array().length, Inet4Address.getByName(domain.getHost()), domain.getPort());
			} catch (Exception e) {  
				Log.e("UDP", e.toString());
			}
		}
		
		return null;
	}

}
