package kr.co.zenrarex.flyingfile.tethering.task;

import java.net.Socket;

/**
 * Either a host and port to connect to, or an already accepted socket (host side).
 */
public class TetheringClientTaskParams
{
	private int nPort = 10203;
	private String strHost = null;
	private Socket socket = null;

	public int getnPort()
	{
		return nPort;
	}

	public void setnPort(int nPort)
	{
		this.nPort = nPort;
	}

	public String getStrHost()
	{
		return strHost;
	}

	public void setStrHost(String strHost)
	{
		this.strHost = strHost;
	}

	public Socket getSocket()
	{
		return socket;
	}

	public void setSocket(Socket socket)
	{
		this.socket = socket;
	}
}
