package kr.co.zenrarex.flyingfile.rudp.stun;

import kr.co.zenrarex.flyingfile.util.Log;

/**
 * Hole punching towards the peer's public endpoint that the STUN server reported. Started by
 * StunClient.onStunResponse after the socket's target is set: it sends a SYN (to open the
 * mapping on this side's router) and a CONN a few times; the peer's CONN_ACK is handled by
 * StunSocket.run(), which calls StunClient.onConn. Stops when the socket is closed or after the
 * last attempt.
 */
public class connStunPolling implements Runnable {

	private static final int MAX_ATTEMPTS = 10;
	private static final long INTERVAL_MS = 500;

	private final StunSocket socket;

	public connStunPolling(StunSocket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
			if (socket == null || socket.isClosed() || socket.getTargetAddr() == null) {
				return;
			}
			try {
				socket.sendSYN();
				socket.sendConn(false);
			} catch (Exception e) {
				Log.d("connStunPolling", "send failed: " + e.toString());
				return;
			}
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
