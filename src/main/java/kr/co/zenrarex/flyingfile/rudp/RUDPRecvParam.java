/*
 * Carries the transport for RUDPRecvJob: each constructor sets one socket and leaves the other
 * null, and the setters can change either later.
 */
package kr.co.zenrarex.flyingfile.rudp;

import java.net.Socket;

public class RUDPRecvParam 
{

	private RUDPSocket socket;
	private Socket tcp;
	
	public RUDPRecvParam(RUDPSocket socket) 
	{
		super();
		this.socket = socket;
	}
	
	public RUDPRecvParam(Socket tcp) 
	{
		super();
		this.tcp = tcp;
	}
	
	public RUDPSocket getSocket() 
	{
		return socket;
	}
	
	public void setSocket(RUDPSocket socket) 
	{
		this.socket = socket;
	}

	public Socket getTcp() 
	{
		return tcp;
	}

	public void setTcp(Socket tcp) 
	{
		this.tcp = tcp;
	}	
	
}
