/*
 * Holds the listening port for the host task, defaulting to 10203.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

public class DefaultTetheringHostTaskParams
{
	private int		nPort = 10203;

	public int getnPort()
	{
		return nPort;
	}

	public void setnPort(int nPort)
	{
		this.nPort = nPort;
	}
}
