/*
 * Receives decoded messages (type, sequence, sender domain, payload) and sequence timeouts.
 */
package kr.co.zenrarex.flyingfile.udp;

public interface UDPMessageHeaderParserCallback {
	
	public abstract void onMessage(int nType, char nSequence,
			UDPMessageDomain domain, byte[] arr);
	public abstract void onSequenceTimeout(int nType, char nSequence);
	


}
