/*
 * Pairs a public IP address with a port; both are fixed at construction and only read afterwards,
 * for example by StunClient's response handler.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

import java.net.InetAddress;

public class PublicEndPoint {
	
    private InetAddress pubAddr;
    private int pubPort;
    
    public PublicEndPoint(InetAddress publicIP, int publicPort) {
        this.pubAddr = publicIP;
        this.pubPort = publicPort;
    }
    
    public InetAddress getPubAddr() {
        return this.pubAddr;
    }

    public int getPubPort() {
        return this.pubPort;
    }
}
