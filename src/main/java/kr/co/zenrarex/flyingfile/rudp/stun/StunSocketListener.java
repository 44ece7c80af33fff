/*
 * Callbacks a StunSocket uses to report its public endpoint and connecting peers.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

public interface StunSocketListener
{
	public void onStunResponse(final PublicEndPoint pep);
	public void onConn(final PublicEndPoint pep);
	public void onConnACK(final PublicEndPoint pep);
}
