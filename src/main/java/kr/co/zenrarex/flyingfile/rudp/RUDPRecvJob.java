/*
 * Reads type-tagged messages from either the TCP socket or the RUDP socket's input stream, as
 * BaseBackgroundService.USE_TCP selects, and passes each to the listener as an
 * RUDPRecvTaskProgress. Type 1 carries a 4-byte length and a UTF-8 string, type 2 a 4-byte length
 * and raw bytes, type 3 nothing, and type 4 eight bytes. The loop ends at end of stream or on any
 * exception, which is swallowed, and then onFinishListen is called.
 */
package kr.co.zenrarex.flyingfile.rudp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteOrder;

import kr.co.zenrarex.flyingfile.component.service.BaseBackgroundService;
import kr.co.zenrarex.flyingfile.rudp.util.Utils;

public class RUDPRecvJob implements Runnable
{
	RUDPRecvtaskListener listener = null;
	RUDPRecvParam param = null;
		
	public RUDPRecvJob(RUDPRecvtaskListener listener, RUDPRecvParam param)
	{
		this.listener = listener;
		this.param = param;
	}
		
	@Override
	public void run() 
	{
		try
		{
			
			RUDPSocket socket = param.getSocket();
			Socket tcp = param.getTcp();
		
			BufferedInputStream in = null;
			// Both sources get a 256 KiB read buffer.
			if (BaseBackgroundService.USE_TCP) {
				in = new BufferedInputStream(tcp.getInputStream(), (1024 * 256));
			} else {
				in = new BufferedInputStream(socket.getInputStream(), (1024 * 256));
			}
			
			// each message starts with a one-byte type
			byte[] head = new byte[1];
			// A result of -1 at end of stream ends the loop; an unknown type byte is skipped and
			// no payload is read for it.
			while (in.read(head, 0, head.length) > 0)
			{
				byte type = head[0];
				if(type == 0x01) // 4-byte length followed by a UTF-8 string
				{
					int size = 4;
					byte[] buf_len = new byte[size];
					size = 4;
					
					while(buf_len.length > 0)
					{
						// size counts the bytes still missing, and each read fills from offset 4 -
						// size; if the first read returns 3, size becomes 1 and the next read
						// fills index 3.
						size = size - in.read(buf_len, buf_len.length - size, size);
						if(size == 0)
							break;
						else
							continue;
					}
					
					// The length is read big-endian, so bytes 00 00 01 00 give 256.
					int byteLen = Utils.byteArrayToInt(buf_len, ByteOrder.BIG_ENDIAN);
					
					byte[] buf_byte = readPayload(in, byteLen);
					
					String path = new String(buf_byte,"utf-8");

					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(type , path, null);
					if(listener != null)
					{
						listener.onRecv(progress);
					}
				}
				else if(type == 0x02) // 4-byte length followed by raw data
				{
					int size = 4;
					byte[] buf_len = new byte[size];
					size = 4;
					
					while(buf_len.length > 0)
					{
						size = size - in.read(buf_len, buf_len.length - size, size);
						if(size == 0)
							break;
						else
							continue;
					}
					
					int byteLen = Utils.byteArrayToInt(buf_len, ByteOrder.BIG_ENDIAN);
					
					byte[] buf_byte = readPayload(in, byteLen);
					
					// Raw payload travels in the data argument, with the string left null.
					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(type, null, buf_byte);
					if(listener != null)
					{
						listener.onRecv(progress);
					}		
					
				}
				else if(type == 0x03) // no payload
				{
					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(type , null, null);
					if(listener != null)
					{
						listener.onRecv(progress);
					}
				}
				else if(type == 0x04 ) // fixed 8-byte payload
				{
					int size = 8;
					byte[] time = new byte[size];
					
					while(time.length > 0)
					{
						size = size - in.read(time, time.length - size, size);
						if(size == 0)
							break;
						else
							continue;
					}
					
					// The eight bytes are passed on without decoding.
					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(type, null, time);
					if(listener != null)
					{
						listener.onRecv(progress);
					}
				}				
			}
		}
		catch(Exception e)
		{
		}
		
		// Runs after a normal end of stream and after a swallowed exception alike.
		if(listener != null)
		{
			listener.onFinishListen();
		}
	}
	
	// reads a length-prefixed payload, growing the buffer only as data arrives
	private static byte[] readPayload(InputStream in, int len) throws IOException
	{
		// A negative length throws, and the catch in run ends the read loop.
		if(len < 0)
			throw new IOException("invalid payload length: " + len);
		
		// Caps the buffer at 64 KiB, so a declared length of 200000 reads through a 65536-byte
		// chunk; a length of 0 skips the loop and returns an empty array.
		int chunkSize = Math.min(len, 64 * 1024);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while(remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			// End of stream before len bytes arrive throws instead of returning a short payload.
			if(n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
