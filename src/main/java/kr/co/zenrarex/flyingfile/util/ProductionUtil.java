/*
 * Calls the web server's user-info pages, whose URLs are built from
 * FlyingFileApplication.STRING_WEBSERVER_ADDRESS. It fetches an account's info, checks whether an
 * upload fits in the remaining capacity, and records transferred data volume. Failures come back
 * as null or false instead of being thrown. It also defines platform constants and an enum of user
 * connection types with their integer codes.
 */
package kr.co.zenrarex.flyingfile.util;

import android.content.Context;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.ProductionDomain;

import org.xml.sax.SAXException;

public class ProductionUtil{
	
	public static final int PC 		= 0;
	public static final int ANDROID 	= 2;
	
	/**
	 * instance
	 */
	private static ProductionUtil instance;
	
	/**
	 * ProductionUtil 의 싱글톤 instance를 반환
	 * @return ProductionUtil 의 인스턴스
	 */
	public static ProductionUtil getInstance() {
		if(instance == null) {
			instance = new ProductionUtil();
		}
		return instance;
	}

	/**
	 * @param account 사용자 계정
	 * @param pw 비밀번호
	 * @return ProductionDomain
	 */
	public ProductionDomain getUserInfo(String account, String pw) {
		// The page name is appended directly to the configured address, so that address must
		// already end with a path separator.
		StringBuffer str_pass = new StringBuffer();
		str_pass.append(FlyingFileApplication.STRING_WEBSERVER_ADDRESS).append("user_info.php");
		
		ProductionDomain productionDomain = null;
		
		// Parser, transformer, SAX and I/O errors are all swallowed and give null, so callers must
		// handle a null result.
		try {
			productionDomain = ServerConnectUtil.getInstance().getUserInfo(str_pass.toString(), account, pw);
		} catch (ParserConfigurationException | TransformerException | SAXException
				| IOException e) {
		}
		return productionDomain;
	}
	
	/**
	 * @param account 사용자 계정
	 * @param pw 비밀번호
	 * @param uploadFileSize 업로드용량
	 * @return
	 */
	public boolean isAbleFileTransfer(String account, String pw, long uploadFileSize) {
		StringBuffer str_pass = new StringBuffer();
		str_pass.append(FlyingFileApplication.STRING_WEBSERVER_ADDRESS).append("user_info.php");
		
		long serverSpace = 0L;
		long serverUseup = 0L;
		long remainSpace = 0L;
		
		try {
			ProductionDomain productionDomain = ServerConnectUtil.getInstance().getUserInfo(str_pass.toString(), account, pw);
			// If the server call returns null, this line throws; the exception is caught below and
			// the method returns false.
			serverSpace = productionDomain.getdCapacity();
			serverUseup = productionDomain.getdCurrentData();
			remainSpace = serverSpace - serverUseup;
			
			// Example: capacity 100 and usage 60 leave 40, so an upload of 40 passes and an upload
			// of 41 fails.
			if(uploadFileSize <= remainSpace) {
				return true;
			}
			
		}catch(Exception e) {}
		return false;
	}
	
	/**
	 * @param context Context
	 * @param email 사용자 계정
	 * @param pass 비밀번호
	 * @param plusTransferSize 전송량
	 * @param transferEndMode 모드
	 * @return boolean
	 */
	public synchronized boolean addDataPacket(Context context, String email, String pass,long plusTransferSize, int transferEndMode, int transfer_size, int cancelOrFail)
	{

		System.out.println("서버 전송량 기록 " + plusTransferSize + "cancelorfail" + cancelOrFail);
		Common common = Common.getInstance();
		
		// 서비스가 동작중이 아니면 계정 정보 없이 기록한다.
		if(!common.isRunningService(context, BackgroundService.class.getName())){
			email = "";
			pass = "";
		}
		
		// A size of zero or less is rejected before any network call and returns false.
		if(plusTransferSize <= 0) {
			return false;
		}

		try {
			StringBuffer str_pass = new StringBuffer();
			str_pass.append(FlyingFileApplication.STRING_WEBSERVER_ADDRESS).append("user_info_update.php");

			ServerConnectUtil httpConn = ServerConnectUtil.getInstance();
			// Returns the server call's result directly. Only the exception types listed below,
			// including NullPointerException, are turned into false; any other runtime exception
			// propagates to the caller.
			return httpConn.setUserInfo(str_pass.toString(), email, pass, plusTransferSize, 0, transferEndMode, transfer_size, cancelOrFail);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}

	//사용자 접속 형태
	public enum USER_CONNET {
		/**
		 * Each constant stores its number in the public value field; for example, PC_RELAY.value
		 * is 2.
		 */
		UNNOWN(0),
		PC_DIRECT(1),
		PC_RELAY(2),
		ID_DIRECT(3),
		ID_RELAY(4),
		WIFIDIRECT(5),
		ID_RELAY_JP(6);

		public int value;
		USER_CONNET(int _value){
			this.value = _value;
		}
	}

}
