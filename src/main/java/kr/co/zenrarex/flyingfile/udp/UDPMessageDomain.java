/*
 * Holds the addressing for one UDP exchange: both peers' UUIDs, the host and port, and the
 * connection mode that picks the packet layout.
 */
package kr.co.zenrarex.flyingfile.udp;

public class UDPMessageDomain {

	private String 	targetUUID = null;		// 연결이 되었다는 가정하에 상대방의 고유값 
	private String 	myUUID = null;	 	// 연결이 되었다는 가정하에 나의 고유값
	private String 	host = null;		// 서버와 연결이 되었다며 서버의 정보, 직접 접속일 때는 상대방 단말의 정보 
	private int 	port = 0;	 
	/**
	 * Defaults to M_SERVER_DIRECT, so an object built with the no-argument constructor uses the
	 * direct layout until setServerrelay is called.
	 */
	private int serverrelay =  UDP.M_SERVER_DIRECT;

	public UDPMessageDomain() {
	}
	
	public UDPMessageDomain(String targetUUID, String myUUID, String host, int port, int serverrelay) {
		this.targetUUID = targetUUID;
		this.myUUID = myUUID;
		this.host = host;
		this.port = port;  
		this.serverrelay = serverrelay; 
	} 
	
	public String getTargetUUID() {
		return targetUUID;
	}
	public void setTargetUUID(String targetUUID) {
		this.targetUUID = targetUUID;
	}
	public String getMyUUID() {
		return myUUID;
	}
	public void setMyUUID(String myUUID) {
		this.myUUID = myUUID;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the mode constant (M_SERVER_DIRECT, M_SERVER_STUN or M_SERVER_RELAY), not a boolean.
	 */
	public int isServerrelay() {
		return serverrelay;
	}

	public void setServerrelay(int serverrelay) {
		this.serverrelay = serverrelay;
	}
	
	
	
	
}
