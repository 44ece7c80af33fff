/*
 * Timer task that sends a CONN packet through the StunSocket on each firing; caught exceptions
 * don't cancel the Timer.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

import java.util.TimerTask;

public class ConnSendTask extends TimerTask {
	
	private StunSocket socket = null;
	
	public ConnSendTask(StunSocket socket){
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			socket.sendConn(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
