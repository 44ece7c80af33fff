package kr.co.zenrarex.flyingfile.domain;

import kr.co.zenrarex.flyingfile.udp.UDP;

/**
 * Where a TCP data job of the PC link connects: the agent's host and the port its UDP reply
 * carried (direct path), or, through the relay server, the session that pairs the two ends.
 */
public class TcpConnectDomain {

	/** Agent (direct) or relay host, taken from the UDP message that started the job. */
	private String host = null;
	private int port = 0;
	/** UDP.M_SERVER_DIRECT (370), M_SERVER_STUN (371) or M_SERVER_RELAY (372). */
	private int serverRelay = UDP.M_SERVER_DIRECT;
	/** Relay session key as sent in the UDP reply (UDP.SIZE_OF_SESSIONNAME bytes). */
	private byte[] sessionName = null;
	/** The same key as hex text; also used as the key of the service's socket map. */
	private String strSessionName = null;

	public TcpConnectDomain() {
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

	public int isServerRelay() {
		return serverRelay;
	}

	public void setServerRelay(int serverRelay) {
		this.serverRelay = serverRelay;
	}

	public byte[] getSessionName() {
		return sessionName;
	}

	public void setSessionName(byte[] sessionName) {
		this.sessionName = sessionName;
	}

	public String getStrSessionName() {
		return strSessionName;
	}

	public void setStrSessionName(String strSessionName) {
		this.strSessionName = strSessionName;
	}
}
