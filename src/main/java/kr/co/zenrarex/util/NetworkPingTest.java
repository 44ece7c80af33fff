/*
 * Lazily created singleton that checks whether a host answers within five seconds, given either a
 * host name to resolve or an already resolved address.
 */
package kr.co.zenrarex.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkPingTest {

	private static NetworkPingTest instance;
	
	public static NetworkPingTest getInstance() {
        if (instance == null)
        	instance = new NetworkPingTest();
        return instance;
    }
	
    /**
     * Test whether the host is reachable over the network
     */
	public boolean isConnected(String hostName) {
		InetAddress address = null;
		try {
			// A name that cannot be resolved returns false before any reachability probe is made.
			address = InetAddress.getByName(hostName.toString());
		} catch (UnknownHostException e) {
			return false;
		}

		try {
			if (address.isReachable(5000)) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isConnected(InetAddress hostAddress) {
		// Catching Exception means that a null address, like an I/O error, yields false.
		try {
			if (hostAddress.isReachable(5000)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

}
