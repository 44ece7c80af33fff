/*
 * Parameters passed to TetheringHostTask; the class keeps the 10203 default port and only
 * delegates to its parent.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

public class TetheringHostTaskParams extends DefaultTetheringHostTaskParams
{

	@Override
	public int getnPort()
	{
		return super.getnPort();
	}

	@Override
	public void setnPort(int nPort)
	{
		super.setnPort(nPort);
	}
}
