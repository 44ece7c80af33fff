/*
 * Waits on a background thread for one incoming connection on the configured port and stores it in
 * the shared TetheringSocket. doInBackground opens a ServerSocket and keeps it in TetheringSocket
 * while accept blocks. After the first client connects, it closes that server socket so no further
 * connections are taken. onPostExecute then hands the listener whatever socket TetheringSocket
 * holds.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import kr.co.zenrarex.flyingfile.tethering.TetheringSocket;

@SuppressLint("NewApi")
public class TetheringHostTask extends AsyncTask<TetheringHostTaskParams, TetheringHostTaskProgress, TetheringHostTaskResult>
{
	/*
	 * flag
	 */
	public static final int PROGRESS_FLAG_START = 10;
	public static final int PROGRESS_FLAG_ACCEPT = 11;
	public static final int PROGRESS_FLAG_FINISH = 12;
	
	private TetheringHostTaskListener listener = null;
	public TetheringHostTask(TetheringHostTaskListener listener)
	{
		this.listener = listener;
	}
	
	/*
	 * AsyncTask implement
	 */
	@Override
	protected TetheringHostTaskResult doInBackground(TetheringHostTaskParams... params)
	{
		// Only the first params entry is used.
		TetheringHostTaskParams param = params[0];
		
		try
		{
			ServerSocket srvSocket = new ServerSocket(param.getnPort());
			TetheringSocket.getInstance().setSrvSocket(srvSocket);
			
			// Blocks until a client connects or the server socket is closed.
			Socket socket = srvSocket.accept();
			TetheringSocket.getInstance().setSocket(socket);
			
			// Only one client is accepted: the listening socket is closed and cleared once it
			// connects.
			TetheringSocket.getInstance().getSrvSocket().close();
			TetheringSocket.getInstance().setSrvSocket(null);
		}
		catch (IOException e)
		{
			// On failure the error is only logged, and the result below carries whatever socket
			// TetheringSocket already holds, possibly null.
			e.printStackTrace();
		}
		
		TetheringHostTaskResult result = new TetheringHostTaskResult(TetheringSocket.getInstance().getSocket());
		return result;
	}


	@Override
	protected void onPreExecute()
	{
		if( listener != null )
		{
			listener.onStartHostTask();
		}
		
		super.onPreExecute();
	}


	@Override
	protected void onPostExecute(TetheringHostTaskResult result)
	{
		// Runs on the UI thread after doInBackground, so the listener sees the socket only once
		// accept has returned.
		if( listener != null )
		{
			listener.onAccept(result.getSocket());
		}
		
		super.onPostExecute(result);
	}
}
