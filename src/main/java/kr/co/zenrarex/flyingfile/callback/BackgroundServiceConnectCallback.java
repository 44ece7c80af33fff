package kr.co.zenrarex.flyingfile.callback;

import java.util.List;

import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.domain.PCAgentNetworkInfoDomain;

/**
 * Login outcomes are split across separate methods. Credential problems go to onDropAccount,
 * onChangePassword or onChangeEmail. The type of a successful connection goes to onConnectStun,
 * onConnectServerRelay, onConnectDirect or onConnectReady. Several results arrive together through
 * onMultipleAgentList.
 */
public interface BackgroundServiceConnectCallback {
	/**
	 * 
	 * 백그라운드 서비스에서 모든 이벤트를 초기화할때 호출
	 * 
	 */
	void onInit();
	
	
	
	/**
	 * 
	 * 
	 * 백그라운드 서비스 로그인시도 후 아이디 비밀번호가 정상일때 호출
	 * 
	 */
	void onConnectSuccess(BackgroundServiceSessionInfoDomain sessionInfo, int retListSize);
	
	/**
	 * 
	 * 백그라운드 서비스 ack 응답에서 타 단말기 로그인한 경우 호출
	 * 
	 */
	void onOtherAgentLogin(String email);
	
	/**
	 * 
	 * 백그라운드 서비스 로그인 시도후 아이디,비밀번호 오류인 경우
	 * 
	 */
	void onDropAccount();
	
	

	/**
	 * 
	 * 
	 * 백그라운드 서비스 로그인시 비밀번호가 잘못된 경우 (아이디가 있어서 해당 pc에 비밀번호를 요청하기 위해서 Activity에 이벤트)
	 * 
	 */
	void onChangePassword();
	
	/**
	 * 
	 * 
	 * 백그라운드 서비스 로그인시 아이디가 없어서 해당 PC에 아이디를 요청하기 위해서 Activity에 이벤트)
	 * 
	 */
	void onChangeEmail();
	
	
	/**
	 * 
	 * 
	 * 백그라운드 서비스 로그인시 해당 PC의 shared preference 필드가 없어서 에러처리 해야할 경우
	 * 
	 */
	void onConnectDeny();
	
	
	/**
	 * 
	 * 
	 * 백그라운드 서비스 로그인시 해당 PC가 접속이 끊어진 상태일경우
	 * 
	 */
	void onConnectClose();
	
	
	
	/**
	 * 
	 * 
	 * 백그라운드 서비스 로그인시 접속성공의 타입이 스턴일경우 호출
	 * 
	 */
	void onConnectStun();
	
	
	/**
	 * 
	 * 백그라운드 서비스 로그인시 접속성공의 타입이 서버릴레이일경우 호출
	 * 
	 */
	void onConnectServerRelay();
	
	/**
	 * 
	 * 백그라운드 서비스 로그인시 접속성공의 타입이 다이렉트
	 * 
	 */
	void onConnectDirect();
	
	/**
	 * 
	 * 백그라운드 서비스 로그인시 접속성공의 타입이 접속대기
	 * 
	 */
	void onConnectReady();
	
	/**
	 * 
	 * 백그라운드 서비스 로그인시 접속실패
	 * 
	 */
	void onConnectFail(PCAgentNetworkInfoDomain domain);
	
	/**
	 * 
	 * 백그라운드 서비스 로그인 과정중 복수 결과값이 올때 호출 
	 * 
	 */
	void onMultipleAgentList(List<PCAgentNetworkInfoDomain> domain);
	
	/**
	 * 
	 * 에이전트 목록이 변경되었을때 호출
	 * 
	 */
	void onChangeAgentList(List<PCAgentNetworkInfoDomain> domain);

	/**
	 * 
	 * 백그라운드 서비스 네트워크 연결정보를 얻었을때 호출
	 * 
	 * @param retNetworkStatus
	 */
	void onAgentNetworkInformationEvent(int retNetworkStatus);
}
