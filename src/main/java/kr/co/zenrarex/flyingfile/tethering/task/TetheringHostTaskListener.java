/*
 * Callbacks a host task owner implements for start, an accepted client socket, and finish.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

import java.net.Socket;

public interface TetheringHostTaskListener
{
	public abstract void onStartHostTask();
	public abstract void onAccept( Socket socket );
	public abstract void onFinishHostTask();
}
