package kr.co.zenrarex.flyingfile.tethering;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The one connection of the hotspot test screen: the server socket while the host waits, and the
 * connected socket both the host and the client read and write.
 */
public class TetheringSocket
{
	private static TetheringSocket instance = null;

	private volatile Socket socket = null;
	private volatile ServerSocket srvSocket = null;

	public static synchronized TetheringSocket getInstance()
	{
		if (instance == null)
		{
			instance = new TetheringSocket();
		}
		return instance;
	}

	public Socket getSocket()
	{
		return socket;
	}

	public void setSocket(Socket socket)
	{
		this.socket = socket;
	}

	public ServerSocket getSrvSocket()
	{
		return srvSocket;
	}

	public void setSrvSocket(ServerSocket srvSocket)
	{
		this.srvSocket = srvSocket;
	}

	public boolean isConnected()
	{
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}
}
