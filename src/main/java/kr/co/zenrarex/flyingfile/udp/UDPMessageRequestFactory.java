package kr.co.zenrarex.flyingfile.udp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.callback.SequenceMonitorCallback;
import kr.co.zenrarex.flyingfile.callback.UDPMessageRequestFactoryCallback;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.util.LocalNetworkInfoUtil;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * Packet 생성시 Packet의 sequence를 매개변수에 필요함.
 */

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class UDPMessageRequestFactory extends UDP {

	private static UDPMessageRequestFactory instance = null;
	
	
	public static UDPMessageRequestFactory getInstance() {
		if( instance == null ) {
			instance = new UDPMessageRequestFactory();
		}
		return instance;
	}
	
	/*
	 * Packet 정보
	 * 11[1]PC 사용자 아이디 길이[1]PC 사용자 아이디[?]PC IP[?]
	 * 
	 */
	public DatagramPacket buildConnect(UDPMessageDomain domain, char sequence, String pcUserId, String pcIpAddress, UDPMessageRequestFactoryCallback callback) throws Exception {
		byte[] opcode = new byte[1];
		opcode[0] = 11;
		Log.net("UDP", 11);
		
		byte[] pcUserIdByteArray = pcUserId.getBytes("utf-8");
		byte[] pcUserIdLengthByteArray = new byte[1];
		pcUserIdLengthByteArray[0] = (byte)pcUserIdByteArray.length;
		
		byte[] pcIpAddressByteArray = pcIpAddress.getBytes("utf-8");
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(opcode.length + pcUserIdLengthByteArray.length + pcUserIdByteArray.length + pcIpAddressByteArray.length);
		byteBuffer.put(opcode);
		byteBuffer.put(pcUserIdLengthByteArray);
		byteBuffer.put(pcUserIdByteArray);
		byteBuffer.put(pcIpAddressByteArray);

		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}

	/*
	 * Packet
	 * 23[1]
	 * 
	 */
	public DatagramPacket buildSendHeartbeat(UDPMessageDomain domain, char sequence, UDPMessageRequestFactoryCallback callback) {
		byte[] opcode = new byte[1];
		opcode[0] = 23;
		Log.net("UDP", 23);
		
		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, opcode);
	}
	
	
	/**
	 * 모바일 정보.<br>
	 * 로그인 아이디, 모바일 단말기명[안드로이드 빌드상으로 알려진 모델명], IP, 수신폴더, 네트워크 상태, android version, 마운트 정보등을 담는다.
	 *
	 * Packet
	 * 37[1]아이디길이[1]아이디[utf-8]단말기명길이[2]단말기명[utf-8]IP길이[2]IP[utf-8]전화번호길이[1]전화번호[utf-8]수신폴더길이[4]수신폴더[utf-8]wifi전송[1]network type[1]android version[1]마운트정보[?]wifi전송설정[1]app version[1]udp version[1]
	 * 
	 * @param userId 모바일 사용자 로그인 아이디
	 */
	public DatagramPacket buildMobileInformation(Context context, UDPMessageDomain domain, char sequence, String userId, boolean transferInWifi, UDPMessageRequestFactoryCallback callback) {
		Log.net("UDP", 37);
		
		/*
		인코딩 utf-8
		login name 길이는 1byte로 전달.
		*/
		byte[] opcode = new byte[1];
		opcode[0] = 37;
		
		byte[] loginNametoByteArray = null;
		try {
			loginNametoByteArray = userId.getBytes("utf-8");
		} catch(Exception e) { 
			loginNametoByteArray = userId.getBytes(); 
		}
		
		byte[] loginNameByteArrayLength = new byte[1];
		loginNameByteArrayLength[0] = (byte)loginNametoByteArray.length;
		
		final FlyingFileApplication app = (FlyingFileApplication)context.getApplicationContext();
		String model = android.os.Build.MODEL;
		String receivedPath = app.getReceivedStorage(context);
		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		/*
		인코딩 utf-8
		모바일 단말기명 용량 제한 [0-65535]
		*/
		byte[] modelToByteArray = null;
		try {
			modelToByteArray = model.getBytes("utf-8");
		} catch(Exception e) { 
			modelToByteArray = model.getBytes(); 
		}
		char modelToByteArrayLength = (char)modelToByteArray.length;
		byte[] modelByteArrayLength = UnitTransfer.getInstance().chartoByteArray(modelToByteArrayLength);


		NetworkInfo mWiFi = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifiStat = mWiFi.getState();
		
		String myIP;
		
		if(! (wifiStat == NetworkInfo.State.CONNECTED || wifiStat == NetworkInfo.State.CONNECTING) ) { //wifi접속이 아니라면 LTE아이피 받아온다.
			myIP = LocalNetworkInfoUtil.getInstance().getLocalIpAddress();
		} else{
			myIP = LocalNetworkInfoUtil.getInstance().getNetworkInfo(context).getIpAddress();
		}
		
		
		/*
		인코딩 utf-8
		사용자 IP정보 용량 제한 [0-65535]
		*/
		byte[] ipAddressToByteArray = null;
		try {
			ipAddressToByteArray = myIP.getBytes("utf-8");
		} catch(Exception e) { 
			ipAddressToByteArray = myIP.getBytes(); 
		}
		char ipAddressByteArrayLength = (char)ipAddressToByteArray.length;
		byte[] ipAddressByteArrayLengthByte = UnitTransfer.getInstance().chartoByteArray(ipAddressByteArrayLength);
		
		/*
		인코딩 utf-8
		모바일 단말기 전화번호 ( 국가코드 +82는 '0'으로 바꾼다 ).
		*/
		String phoneNumber = "";
		String formattedPhoneNumber = "";
		try {
			
			if(phoneNumber != null && phoneNumber.indexOf("+82") > -1) {
				phoneNumber = phoneNumber.replace("+82", "0");
			}
			if(phoneNumber.length() == 0) throw new Exception();
			formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
			
		} catch(Exception e) { }
		
		byte[] phoneNumberToByteArray = null;
		try {
			phoneNumberToByteArray = formattedPhoneNumber.getBytes("utf-8");
		} catch(Exception e) { 
			phoneNumberToByteArray = formattedPhoneNumber.getBytes(); 
		}
		byte[] phoneNumberLengthToByteArray = new byte[1];
		phoneNumberLengthToByteArray[0] = (byte)phoneNumberToByteArray.length;
		
		/*
		인코딩 utf-8
		모바일 수신폴더 용량제한 [ 0-2147483647(0x7fffffff) ]
		*/	
		byte[] downloadingFolderNametoByteArray = null;
		try {
			downloadingFolderNametoByteArray = receivedPath.getBytes("utf-8");
		} catch(Exception e) { 
			downloadingFolderNametoByteArray = receivedPath.getBytes(); 
		}
		byte[] downloadingFolderNameByteArrayLengthByteArray = UnitTransfer.getInstance().intToByteArray(downloadingFolderNametoByteArray.length);
		
		/*
		 * 0 : wifi전송 아니다.
		 * 1 : WIFI전송.
		 */
		byte[] wifiChangeByteArrayLength = new byte[1];
		if(transferInWifi) {
			wifiChangeByteArrayLength[0] = 1;
		}else {
			wifiChangeByteArrayLength[0] = 0;
		}
		
		// 현재 모바일 연결 상태
		byte[] networkinfoByteArrayLength = new byte[1];
		int netData = NetworkUtil.getInstance().getNetworkMode(context);
		
		switch (netData) {
			case 0:
				networkinfoByteArrayLength[0] = 0;
				break;
			case 1000:
				networkinfoByteArrayLength[0] = 'W';
				break;
			case 2000:
				networkinfoByteArrayLength[0] = 'M';
				break;
			case 3000:
				networkinfoByteArrayLength[0] = 'E';
				break;
		}
	
		/*
		안드로이드 버전
		*/		
		byte[] sdkVersionByteArrayLength = new byte[1];
		sdkVersionByteArrayLength[0] = (byte)sdkVersion;
		
		byte[] mountInfo = null;
		if(SDMemoryChecker.getInstance().getExternalTotalMemory(context) > 0) {
			mountInfo = buildMountInfo(context, 1, null);
		}else {
			mountInfo = buildMountInfo(context, 0, null);
		}
		
		byte[] fileTransferinWifi = new byte[1];
		boolean usingWifi = SharedPreferenceUtil.getInstance().getFileTransferInWifi(context);
		if(usingWifi) {
			fileTransferinWifi[0] = 'T';
		} else {
			fileTransferinWifi[0] = 'F';
		}
		
		byte[] appVersion = new byte[1];
		appVersion[0] = (byte) FlyingFileApplication.FORCE_VERSION;
		
		byte[] udpVersion = new byte[1];
		udpVersion[0] = (byte) FlyingFileApplication.UDP_VERSION;
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(opcode.length + loginNameByteArrayLength.length + loginNametoByteArray.length + modelByteArrayLength.length + modelToByteArray.length + ipAddressByteArrayLengthByte.length + ipAddressToByteArray.length + phoneNumberLengthToByteArray.length + phoneNumberToByteArray.length + downloadingFolderNameByteArrayLengthByteArray.length + downloadingFolderNametoByteArray.length + wifiChangeByteArrayLength.length + networkinfoByteArrayLength.length + sdkVersionByteArrayLength.length + mountInfo.length + fileTransferinWifi.length + appVersion.length + udpVersion.length);
		byteBuffer.put(opcode);
		
		byteBuffer.put(loginNameByteArrayLength);
		byteBuffer.put(loginNametoByteArray);
		byteBuffer.put(modelByteArrayLength);
		byteBuffer.put(modelToByteArray);
		byteBuffer.put(ipAddressByteArrayLengthByte);
		byteBuffer.put(ipAddressToByteArray);
		byteBuffer.put(phoneNumberLengthToByteArray);
		byteBuffer.put(phoneNumberToByteArray);
		byteBuffer.put(downloadingFolderNameByteArrayLengthByteArray);
		byteBuffer.put(downloadingFolderNametoByteArray);
		byteBuffer.put(wifiChangeByteArrayLength);
		byteBuffer.put(networkinfoByteArrayLength);
		byteBuffer.put(sdkVersionByteArrayLength);
		byteBuffer.put(mountInfo);
		byteBuffer.put(fileTransferinWifi);
		byteBuffer.put(appVersion);
		byteBuffer.put(udpVersion);
		
		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	public DatagramPacket buildMountSDCard(Context context, UDPMessageDomain domain, char sequence, int isMounted, String storagePath, UDPMessageRequestFactoryCallback callback) {
		
		byte[] mountInfo = buildMountInfo(context, isMounted, storagePath);
		
		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, mountInfo);
	}
	
	public byte[] buildMountInfo(Context context, int isMounted, String storagePath) {
		
		/*
		 * 마운트 상태값. 외부메모리가 존재할때 '1'이다.
		 */
		byte[] mounted = new byte[1];
		mounted[0] = (byte) isMounted;
		
		int lengthOfPacket = 0;
		lengthOfPacket += mounted.length;
		
		/*
		 * 외부메모리가 둘 이상 존재하는지 확인한다.
		 */
		boolean mountedIsDuals = false;
		if(android.os.Build.VERSION.SDK_INT >= 19) {
			File[] externalFilesDir = context.getExternalFilesDirs(null);

			if(externalFilesDir.length > 1 && externalFilesDir[1] != null) {
				mountedIsDuals = true;
			}
		}else {
			
			/*
			 * 저장소 루트 디렉토리(예: /storage)까지 올라간 뒤 하위의 저장소 목록을 확인한다.
			 */
			File baseDir = Environment.getExternalStorageDirectory();
			while(baseDir.getAbsolutePath().split("/").length > 2) {
				baseDir = baseDir.getParentFile();
			}
			FileFilter internalStorageFilter = new FileFilter() {
				
				@Override
				public boolean accept(File file) {
					boolean accept = false;
					if(!file.getName().equals("emulated")) {
						File[] files = file.listFiles();
						if(files != null && files.length != 0) {
							accept = true;
						}
					}
					return accept;
				}
			};
			File[] externalsArray = baseDir.listFiles(internalStorageFilter);
			
			if(externalsArray.length > 1) {
				mountedIsDuals = true;
			}
		}
		
		byte[] firstStorageByteArray = null;
		byte[] firstStorageByteArrayLength = null;
		byte[] secondStorageByteArray = null;
		byte[] secondStorageByteArrayLength = null;
		if(mountedIsDuals && isMounted > 0) {
			if(android.os.Build.VERSION.SDK_INT >= 19) {
				File firstOutFile = context.getExternalFilesDirs(null)[1];
				
				// 경로 깊이가 3(예: /storage/xxxx)이 될 때까지 상위 디렉토리로 이동
				boolean primaryFile = false;
				while(!primaryFile) {
					
					String[] pathArray = firstOutFile.getAbsolutePath().split("/");
					if(pathArray.length == 3) {
						primaryFile = true;
					}else {
						firstOutFile = firstOutFile.getParentFile();
					}
					
				}
			
				SimpleDateFormat recommentFormatTwo = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String lastModifiedStringInHuman = recommentFormatTwo.format(firstOutFile.lastModified());
				String storagePathInfo = firstOutFile.getAbsolutePath()+"|"+lastModifiedStringInHuman;
				try {
					firstStorageByteArray = storagePathInfo.getBytes("utf-8");
				} catch(UnsupportedEncodingException e) {
					return null;
				}
				
				firstStorageByteArrayLength = UnitTransfer.getInstance().intToByteArray(firstStorageByteArray.length, ByteOrder.BIG_ENDIAN);
				lengthOfPacket += firstStorageByteArrayLength.length;
				lengthOfPacket += firstStorageByteArray.length;
			}else {

				File baseDir = Environment.getExternalStorageDirectory();
				while(baseDir.getAbsolutePath().split("/").length > 2) {
					baseDir = baseDir.getParentFile();
				}

				FileFilter internalStorageFilter = new FileFilter() {

					@Override
					public boolean accept(File file) {
						boolean accept = false;
						if(!file.getName().equals("emulated")) {
							File[] files = file.listFiles();
							if(files != null && files.length != 0) {
								accept = true;
							}
						}
						return accept;
					}
				};

				File[] externalLevel01Files = baseDir.listFiles(internalStorageFilter);


				// 이름에 "ext"가 들어간 저장소를 우선으로 선택한다.
				File firstOutFile = null;
				for(int i=0;i<externalLevel01Files.length;i++) {
					String fileName = externalLevel01Files[i].getName().toLowerCase(Locale.ENGLISH);
					if(fileName.contains("ext")) {
						firstOutFile = externalLevel01Files[i];
						break;
					}
				}

				if(firstOutFile == null){
					firstOutFile = externalLevel01Files[0];
				}
				boolean primaryFile = false;
				while(!primaryFile ) {

					String[] pathArray = firstOutFile.getAbsolutePath().split("/");
					if(pathArray.length == 3) {
						primaryFile = true;
					}else {
						firstOutFile = firstOutFile.getParentFile();
					}

				}

				SimpleDateFormat recommentFormatTwo = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String lastModifiedStringInHuman = recommentFormatTwo.format(firstOutFile.lastModified());
				String storagePathInfo = firstOutFile.getAbsolutePath()+"|"+lastModifiedStringInHuman;
				try {
					firstStorageByteArray = storagePathInfo.getBytes("utf-8");
				} catch(UnsupportedEncodingException e) {
					return null;
				}

				firstStorageByteArrayLength = UnitTransfer.getInstance().intToByteArray(firstStorageByteArray.length, ByteOrder.BIG_ENDIAN);
				lengthOfPacket += firstStorageByteArrayLength.length;
				lengthOfPacket += firstStorageByteArray.length;
			}
		
		}
		if(mountedIsDuals && isMounted > 0 && Build.VERSION.SDK_INT == 19 ) {
	
			// 패키지명 디렉토리까지 상위로 이동
			File secondOutFile = context.getExternalFilesDirs(null)[1];
			String packageName = context.getPackageName();
			while(!secondOutFile.getName().equals(packageName)) {
				secondOutFile = secondOutFile.getParentFile();
			}
		
			SimpleDateFormat recommentFormatTwo = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String lastModifiedStringInHuman = recommentFormatTwo.format(secondOutFile.lastModified());
			String storagePathInfoTwo = secondOutFile.getAbsolutePath()+"|"+lastModifiedStringInHuman;

			
			try {
				secondStorageByteArray = storagePathInfoTwo.getBytes("utf-8");
				secondStorageByteArrayLength = UnitTransfer.getInstance().intToByteArray(secondStorageByteArray.length, ByteOrder.BIG_ENDIAN);
			} catch(UnsupportedEncodingException e) {
				return null;
			}
			
			lengthOfPacket += secondStorageByteArray.length;
			lengthOfPacket += secondStorageByteArrayLength.length;
		}else {
			secondStorageByteArray = null;
			secondStorageByteArrayLength = null;
		}
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(lengthOfPacket);
		byteBuffer.put(mounted);
		
		byte[] modelToByteArray = null;
		if(isMounted == 0x1D && storagePath != null) {
			byte[] modelByteArrayLengthByte = new byte[1];
			
			try {
				modelToByteArray = storagePath.getBytes("utf-8");
			} catch(Exception e) { 
				modelToByteArray = storagePath.getBytes(); 
			}
			modelByteArrayLengthByte[0] = (byte)modelToByteArray.length;
			
			byteBuffer = ByteBuffer.allocate(lengthOfPacket + modelByteArrayLengthByte.length + modelToByteArray.length);
			byteBuffer.put(mounted);
			byteBuffer.put(modelByteArrayLengthByte);
			byteBuffer.put(modelToByteArray);
		}
		if(mountedIsDuals && isMounted > 0) {
			
			if(firstStorageByteArrayLength != null && firstStorageByteArray != null) {
				byteBuffer.put(firstStorageByteArrayLength);
				byteBuffer.put(firstStorageByteArray);
			}
			if(secondStorageByteArrayLength != null && secondStorageByteArray != null) {
				byteBuffer.put(secondStorageByteArrayLength);
				byteBuffer.put(secondStorageByteArray);
			}
		}
		
		return byteBuffer.array();
		
	}
	
	public DatagramPacket buildRequestPCFilelist(UDPMessageDomain domain, char sequence, String pcId, String requestPath, UDPMessageRequestFactoryCallback callback) throws Exception {
		
		byte opcode = 123;
		Log.net("UDP", 123);
				
		byte[] pcId2ByteArray = null;
		
		try {
			pcId2ByteArray = pcId.getBytes("utf-8");
		} catch(Exception e) { 
			pcId2ByteArray = pcId.getBytes(); 
		}
		
		byte[] pcId2ByteArrayLength = new byte[1];
		pcId2ByteArrayLength[0] = (byte)pcId2ByteArray.length;
		
		byte[] requestPathByteArray = requestPath.getBytes("utf-8");
		byte[] requestPathByteArrayLength = UnitTransfer.getInstance().intToByteArray(requestPathByteArray.length);
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pcId2ByteArrayLength.length + pcId2ByteArray.length + requestPathByteArrayLength.length + requestPathByteArray.length);
		byteBuffer.put(opcode);
		byteBuffer.put(pcId2ByteArrayLength);
		byteBuffer.put(pcId2ByteArray);
		byteBuffer.put(requestPathByteArrayLength);
		byteBuffer.put(requestPathByteArray);

		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	/*
	 * Packet 정보
	 * 105[1]파일경로 길이[1]파일경로[?]
	 * 
	 */
	public DatagramPacket buildRequestPCFileDownload(UDPMessageDomain domain, char sequence, String filePath, UDPMessageRequestFactoryCallback callback) {
		
		byte opcode = 105;
		Log.d("KHY", "모바일에서 PC파일 다운로드 요청  105");
		
		byte[] filepathToByteArray = null;
		try {
			filepathToByteArray = filePath.getBytes("utf-8");
		} catch(Exception e) { 
			filepathToByteArray = filePath.getBytes(); 
		}
		
		byte[] pcUserIdByteArrayLength = new byte[1];
		pcUserIdByteArrayLength[0] = (byte)filepathToByteArray.length;
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pcUserIdByteArrayLength.length + filepathToByteArray.length);
		byteBuffer.put(opcode);
		byteBuffer.put(pcUserIdByteArrayLength);
		byteBuffer.put(filepathToByteArray);

		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	/*
	 * Packet
	 * 35[1]PcID길이[1]PCID[?]수신경로 길이[4]수신경로[?]
	 */
	public DatagramPacket buildMobileReceivedPath(UDPMessageDomain domain, char sequence, String pcUserId, String receivedPath, UDPMessageRequestFactoryCallback callback) {
		
		byte opcode = 35;
		
		byte[] pcId2ByteArray = null;
		try {
			pcId2ByteArray = pcUserId.getBytes("utf-8");
		} catch(Exception e) { 
			pcId2ByteArray = pcUserId.getBytes(); 
		}
		
		byte[] pcId2ByteArrayLength = new byte[1];
		pcId2ByteArrayLength[0] = (byte)pcId2ByteArray.length;		
		
		byte[] receivedPathLength = null;
		try {
			receivedPathLength = receivedPath.getBytes("utf-8");
		} catch(Exception e) { 
			receivedPathLength = receivedPath.getBytes(); 
		}
		
		byte[] receivedPathByteArrayLength = UnitTransfer.getInstance().intToByteArray(receivedPathLength.length);
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pcId2ByteArrayLength.length + pcId2ByteArray.length + receivedPathByteArrayLength.length + receivedPathLength.length);
		byteBuffer.put(opcode);
		byteBuffer.put(pcId2ByteArrayLength);
		byteBuffer.put(pcId2ByteArray);
		
		byteBuffer.put(receivedPathByteArrayLength);
		byteBuffer.put(receivedPathLength);
		
		if(callback != null) {
			callback.onRequestPacketSend();
		}

		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	public DatagramPacket buildShutdownPC(UDPMessageDomain domain, char sequence, String pcUserId, UDPMessageRequestFactoryCallback callback) {
		
		byte opcode = 41;
		
		byte[] pcId2ByteArray = null;
		try {
			pcId2ByteArray = pcUserId.getBytes("utf-8");
		} catch(Exception e) { 
			pcId2ByteArray = pcUserId.getBytes(); 
		}
		
		byte[] pcId2ByteArrayLength = new byte[1];
		pcId2ByteArrayLength[0] = (byte)pcId2ByteArray.length;
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pcId2ByteArrayLength.length + pcId2ByteArray.length);
		byteBuffer.put(opcode);
		byteBuffer.put(pcId2ByteArrayLength);
		byteBuffer.put(pcId2ByteArray);

		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	public DatagramPacket buildRequestPCFileUpload(UDPMessageDomain domain, char sequence, String fileName, UDPMessageRequestFactoryCallback callback) {
		
		byte opcode = 107;
		Log.d("KHY", "모바일에서 PC로 파일 전송 107 전송");
		
		byte[] filepathToByteArray = null;
		
		try {
			filepathToByteArray = fileName.getBytes("utf-8");
		} catch(Exception e) { 
			filepathToByteArray = fileName.getBytes(); 
		}
		
		byte[] pcUserIdByteArrayLength = new byte[1];
		pcUserIdByteArrayLength[0] = (byte)filepathToByteArray.length;

		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pcUserIdByteArrayLength.length + filepathToByteArray.length);
		byteBuffer.put(opcode);
		byteBuffer.put(pcUserIdByteArrayLength);
		byteBuffer.put(filepathToByteArray);

		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	public DatagramPacket buildUnmountSDCard(UDPMessageDomain domain, char sequence, String userId, UDPMessageRequestFactoryCallback callback) {
		
		byte opcode = 31;
		
		byte[] userIdToByteArray = null;
		try {
			userIdToByteArray = userId.getBytes("utf-8");
		} catch(Exception e) { 
			userIdToByteArray = userId.getBytes(); 
		}
		
		byte[] userIdToByteArrayLength = new byte[1];
		userIdToByteArrayLength[0] = (byte)userIdToByteArray.length;
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + userIdToByteArrayLength.length + userIdToByteArray.length);
		byteBuffer.put(opcode);
		byteBuffer.put(userIdToByteArrayLength);
		byteBuffer.put(userIdToByteArray);
		
		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	/*
	 * Packet 정보
	 * 43[1]PcID길이[1]PCID[?]wifi전송여부('T'/'F')[1]
	 * 
	 */	
	public DatagramPacket buildWifiTransfer(UDPMessageDomain domain, char sequence, String pcId, boolean transferType, UDPMessageRequestFactoryCallback callback) {
		
		byte opcode = 43;
		
		byte[] pcId2ByteArray = null;
		try {
			pcId2ByteArray = pcId.getBytes("utf-8");
		} catch(Exception e) { 
			pcId2ByteArray = pcId.getBytes(); 
		}
		
		byte[] pcId2ByteArrayLength = new byte[1];
		pcId2ByteArrayLength[0] = (byte)pcId2ByteArray.length;
		
		byte[] changeTransferType = new byte[1];
		if(transferType){
			changeTransferType[0] = 'T';
		}else{
			changeTransferType[0] = 'F';
		}
				
		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pcId2ByteArrayLength.length + pcId2ByteArray.length + changeTransferType.length);
		byteBuffer.put(opcode);
		byteBuffer.put(pcId2ByteArrayLength);
		byteBuffer.put(pcId2ByteArray);
		byteBuffer.put(changeTransferType);
		
		if(callback != null) {
			callback.onRequestPacketSend();
		}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	public DatagramPacket buildLogout(UDPMessageDomain domain, char sequence, String pcUserId, UDPMessageRequestFactoryCallback callback) {
		byte opcode = 60;
		Log.net("UDP", 60);
		byte[] pcId2ByteArray = null;
		
		try {
			pcId2ByteArray = pcUserId.getBytes("utf-8");
		} catch(UnsupportedEncodingException e) {
			pcId2ByteArray = pcUserId.getBytes();
		}
		
		byte[] pcId2ByteArrayLength = new byte[1];
		pcId2ByteArrayLength[0] = (byte)pcId2ByteArray.length;

		ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pcId2ByteArrayLength.length + pcId2ByteArray.length);
		byteBuffer.put(opcode);
		
		byteBuffer.put(pcId2ByteArrayLength);
		byteBuffer.put(pcId2ByteArray);

		if(callback != null) {
			callback.onRequestPacketSend();
		}

		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	private class MessageSendJob implements Runnable, SequenceMonitorCallback {
		
		private DatagramSocket mDatagramSocket = null;
		private DatagramPacket mDatagramPacket = null;
		private volatile boolean isReceivedResponse = false;
		private MessageSendJobCallback callback = null;
		private char mSequence = '\u0000';
		
		public MessageSendJob(char sequence, DatagramSocket datagramSocket, DatagramPacket packet, MessageSendJobCallback callback) {
			mSequence = sequence;
			mDatagramSocket = datagramSocket;
			mDatagramPacket = packet;
			this.callback = callback;
		}
		
		public boolean isReceivedResponse() {
			return isReceivedResponse;
		}

		public void setReceivedResponse(boolean isReceivedResponse) {
			this.isReceivedResponse = isReceivedResponse;
		}

		// 응답을 받을 때까지 2초 간격으로 최대 3회 전송한다.
		@Override
		public void run() {
			
			for( int i=0; i<3; i++ ) {
				if(! isReceivedResponse() ) {
					try {
						mDatagramSocket.send(mDatagramPacket);
					} catch (Exception e) {
						Log.d("KHY", "메세지 보내기 에러" + e.toString());
					}
				} else {
					break;
				}
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onStatus(boolean status) {
			if(status) {
				setReceivedResponse(true);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(callback != null) {
							callback.onSuccess(mSequence);
						}
					}
				}).start();
				
			} else {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(callback != null) {
							callback.onFailed(mSequence);
						}
						Log.d("KHY", "onStatus fail");
					}
				}).start();
				
			}
		}
	}
	
	public interface MessageSendJobCallback {
		public void onSuccess(char sequence);
		public void onFailed(char sequence);
	}

	public void callSendJob(BackgroundService service, DatagramPacket mDatagramPacket, char sequence, MessageSendJobCallback callback) {
		MessageSendJob job = new MessageSendJob(sequence, service.getDatagramSocket(), mDatagramPacket, callback);
		
		service.setSequenceMonitorCallback(sequence, job);
		new Thread(job).start();
	}
	
	/*
	 * 
	 *  And(And->PC)파일 전송 취소
	 */
	public DatagramPacket buildRequestCancleBtn(UDPMessageDomain domain, char sequence, UDPMessageRequestFactoryCallback callback) {
		
		Log.i("KHY", "And(And->PC)파일 전송 취소 131");
		
		byte opcode = (byte) 0x83;
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(1);
		byteBuffer.put(opcode);
		
		if(callback != null) {
			callback.onRequestPacketSend();
			}
		
		return makeDatagramPacket(domain, sequence, byteBuffer.array());
	}
	
	public DatagramPacket buildRequestRudpSendFileCancle(UDPMessageDomain domain, char sequence, UDPMessageRequestFactoryCallback callback) {
		return null;

	}
	
}
