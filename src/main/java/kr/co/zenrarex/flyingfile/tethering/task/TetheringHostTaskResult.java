package kr.co.zenrarex.flyingfile.tethering.task;

import java.net.Socket;

/**
 * The accepted socket, or null when listening or accepting failed.
 */
public class TetheringHostTaskResult
{
	private Socket socket = null;

	public TetheringHostTaskResult(Socket socket)
	{
		this.socket = socket;
	}

	public Socket getSocket()
	{
		return socket;
	}
}
