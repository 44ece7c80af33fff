/*
 * Holds a peer's private (local) address and port and, once known, its public address and port.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

import java.net.InetAddress;

public class Endpoint {

    private InetAddress privAddr;
    private int privPort;
    
    private InetAddress pubAddr;
    private int pubPort;
    
    /**
     * Stores all four addresses and ports; the message array is not kept.
     */
    public Endpoint(InetAddress inetAddress, int localPort, InetAddress publicIP, int publicPort, byte[] message) {
        this.privAddr = inetAddress;
        this.privPort = localPort;
        this.pubAddr = publicIP;
        this.pubPort = publicPort;
    }
    
    /**
     * Leaves the public address null and the port 0 until the setters fill them in.
     */
    public Endpoint(InetAddress inetAddress, int localPort) {
        this.privAddr = inetAddress;
        this.privPort = localPort;
    }

    public InetAddress getPrivAddr() {
        return this.privAddr;
    }

    public int getPrivPort() {
        return this.privPort;
    }
    
    public InetAddress getPubAddr() {
        return this.pubAddr;
    }

    public int getPubPort() {
        return this.pubPort;
    }

	public void setPubAddr(InetAddress pubAddr) {
		this.pubAddr = pubAddr;
	}

	public void setPubPort(int pubPort) {
		this.pubPort = pubPort;
	}
    
}
