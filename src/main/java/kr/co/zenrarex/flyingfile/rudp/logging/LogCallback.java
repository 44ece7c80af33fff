/*
 * Receives log lines and session events: a broken link, and a URG with its head value.
 */
package kr.co.zenrarex.flyingfile.rudp.logging;

public interface LogCallback {
	public void onLog(String log);
	public void onBroken();
	public void onURG(int head);
}
