/*
 * Sends one CONN ACK through the StunSocket when run, printing any failure instead of propagating
 * it.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

public class ConnAckSendJob implements Runnable {
	private StunSocket socket = null;
	
	public ConnAckSendJob(StunSocket socket){
		this.socket = socket;
	}
	
	@Override
	public void run() {
		try {
			socket.sendConnACK();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
