/*
 * Runs on a background thread to open or reuse the shared socket held by TetheringSocket, then
 * reads framed messages from it until it is closed or cleared. doInBackground connects only when
 * the params carry no socket. It then loops, reading a one-byte type, a four-byte big-endian
 * length and a UTF-8 body. Each event goes through publishProgress to onProgressUpdate, which
 * calls the listener on the UI thread. onPreExecute and onPostExecute tell the listener when the
 * task starts and ends. TetheringHostTask also sets the shared socket, so the loop wraps the
 * stream again whenever the instance changes.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteOrder;

import kr.co.zenrarex.flyingfile.tethering.TetheringSocket;
import kr.co.zenrarex.util.UnitTransfer;

@SuppressLint("NewApi")
public class TetheringClientTask extends AsyncTask<TetheringClientTaskParams, TetheringClientTaskProgress , TetheringClientTaskResult>
{
	/**
	 * Internal progress flags are kept apart from TYPE_TOAST (10), so onProgressUpdate can tell
	 * connection events from received messages.
	 */
	private static final int EVENT_ON_READY = 1000;
	private static final int EVENT_ON_ERROR = 1001;
	
	/*
	 * Toast
	 */
	public static final int TYPE_TOAST = 10;
	
	
	/**
	 * May be null, so every callback checks it first.
	 */
	private TetheringClientTaskListener listener = null;
	public TetheringClientTask(TetheringClientTaskListener listener)
	{
		this.listener = listener;
	}

	/*
	 * AsyncTask implement
	 */
	@Override
	protected TetheringClientTaskResult doInBackground(TetheringClientTaskParams... params)
	{
		// Only the first params entry is used.
		TetheringClientTaskParams param = params[0];
		// With no socket supplied, connect to host and port and store the result in
		// TetheringSocket. A supplied socket is never read directly; the loop below reads whatever
		// TetheringSocket holds.
		if( param.getSocket() == null )
		{
			String strHost = param.getStrHost();
			int nPort = param.getnPort();
			
			// A port of 0 counts as unset, like a null host, so the error is reported and nothing
			// is read.
			if( strHost == null || nPort == 0 )
			{
				TetheringClientTaskProgress progress = new TetheringClientTaskProgress();
				progress.setFlag(EVENT_ON_ERROR);
				progress.setMsg("host is null");
				publishProgress(progress);
				
				return null;
			}
			
			Socket socket = new Socket();
			SocketAddress addr = new InetSocketAddress(strHost, nPort);
			try
			{
				// connect with no timeout blocks until the connection succeeds or fails.
				socket.connect(addr);
				TetheringSocket.getInstance().setSocket(socket);
				
				TetheringClientTaskProgress progress = new TetheringClientTaskProgress();
				progress.setFlag(EVENT_ON_READY);
				publishProgress(progress);
			}
			catch (IOException e)
			{
				TetheringClientTaskProgress progress = new TetheringClientTaskProgress();
				progress.setFlag(EVENT_ON_ERROR);
				progress.setMsg("connect error : " + e.toString());
				publishProgress(progress);
			}
		}
		
		
		try
		{
			BufferedInputStream bis = null;
			Socket bisSocket = null;
			// Runs until the shared socket is cleared or closed, whether by this loop or by other
			// code.
			while( TetheringSocket.getInstance().getSocket() != null && TetheringSocket.getInstance().getSocket().isClosed() != true )
			{
				Socket socket = TetheringSocket.getInstance().getSocket();
				// Build a new buffered stream only when the shared socket was swapped, so bytes
				// already buffered from the same socket are not lost.
				if( bis == null || bisSocket != socket )
				{
					bis = new BufferedInputStream(socket.getInputStream());
					bisSocket = socket;
				}
				
				byte[] bType = new byte[1];
				bis.read(bType, 0, bType.length);
				
				// The byte is signed, and a value of 10 selects TYPE_TOAST.
				int nType = bType[0];
				
				
				switch (nType)
				{
				case TYPE_TOAST:
				{
					byte[] bDataLen = new byte[4];
					// recv blocks until all four length bytes arrive; for example, bytes 00 00 01
					// 00 give 256.
					bDataLen = recv(bDataLen, bis);
					int nDataLen = UnitTransfer.getInstance().byteArrayToInt(bDataLen, ByteOrder.BIG_ENDIAN);
					
					// A negative length rejects the frame, and the throw ends the loop through the
					// catch below.
					if( nDataLen < 0 )
					{
						throw new IOException("data length invalid : " + nDataLen);
					}
					
					byte[] bData = recvData(nDataLen, bis);
					String strData = new String(bData, "utf-8");
					
					TetheringClientTaskProgress progress = new TetheringClientTaskProgress();
					progress.setFlag(TYPE_TOAST);
					progress.setMsg(strData);
					publishProgress(progress);
					
					break;
				}
				default:
					// An unknown type closes and clears the shared socket, because the rest of the
					// stream cannot be split into frames, then ends the loop.
					TetheringSocket.getInstance().getSocket().close();
					TetheringSocket.getInstance().setSocket(null);
					throw new Exception("socket type unknown");
				}
			}
		}
		catch (Exception e)
		{
			// Any read failure is reported once and ends the task; apart from the unknown-type
			// case, the socket is left open.
			TetheringClientTaskProgress progress = new TetheringClientTaskProgress();
			progress.setFlag(EVENT_ON_ERROR);
			progress.setMsg("read error : " + e.toString());
			publishProgress(progress);
		}
		
		
		
		// The result is always null, so onPostExecute receives null.
		return null;
	}

	@Override
	protected void onPreExecute()
	{
		if( listener != null )
		{
			listener.onStartClientTask();
		}
		
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(TetheringClientTaskResult result)
	{
		if( listener != null )
		{
			listener.onFinishClientTask();
		}
		
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(TetheringClientTaskProgress... values)
	{
		// publishProgress is called with one object at a time, so only the first is read.
		TetheringClientTaskProgress progress = values[0];
		int nFlag = progress.getFlag();
		// Runs on the UI thread; each known flag maps to one listener callback, and unknown flags
		// are ignored.
		switch (nFlag)
		{
		case TYPE_TOAST:
		{
			String strMsg = progress.getMsg();
			if( listener != null )
			{
				listener.onRecvToast(strMsg);
			}
		}
		break;
		
		case EVENT_ON_READY:
			if( listener != null )
			{
				listener.onReady();
			}
			break;
			
		case EVENT_ON_ERROR:
		{
			String strMsg = progress.getMsg();
			if( listener != null )
			{
				listener.onErrorClientTask(strMsg);
			}
		}
		break;
		
		default:
			break;
		}
		
		super.onProgressUpdate(values);
	}
	
	/*
	 * Reads until buf is full; returns null if the stream ends first
	 */
	private byte[] recv( byte[] buf, BufferedInputStream bis ) throws IOException
	{
		int nReadCnt = 0;
		int nDesCnt = buf.length;
		int nTempRcvCnt = 0;
		
		// A single read may return fewer bytes than asked, so this loops; the offset nReadCnt
		// keeps partial reads in order.
		while( nReadCnt != nDesCnt )
		{
			nTempRcvCnt = bis.read(buf, nReadCnt, nDesCnt - nReadCnt);
			// 0 or -1 means no progress or end of stream, and the partial buffer is dropped.
			if( nTempRcvCnt <= 0 )
			{
				buf = null;
				break;
			}
			nReadCnt += nTempRcvCnt;
		}
		
		return buf;
	}
	
	/*
	 * Reads nLen bytes as they arrive; returns null if the stream ends first
	 */
	private byte[] recvData( int nLen, BufferedInputStream bis ) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The scratch buffer stays at most 8192 bytes while bos grows with the data; nLen of 0
		// skips the loop and returns an empty array.
		byte[] buf = new byte[Math.min(nLen, 8192)];
		int nRemain = nLen;
		
		while( nRemain > 0 )
		{
			// Never asks for more than nRemain, so bytes of the next frame stay in bis.
			int nTempRcvCnt = bis.read(buf, 0, Math.min(buf.length, nRemain));
			if( nTempRcvCnt <= 0 )
			{
				return null;
			}
			bos.write(buf, 0, nTempRcvCnt);
			nRemain -= nTempRcvCnt;
		}
		
		return bos.toByteArray();
	}
}
