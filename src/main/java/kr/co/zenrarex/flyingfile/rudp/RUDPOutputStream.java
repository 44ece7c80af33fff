/*
 * Copies written bytes into the socket's send-window buffer, retrying with the leftover bytes
 * until all are accepted. When that buffer reports full, the writer waits on this stream's monitor
 * until notified. After the whole range is accepted, socket.pushDATA() is called once. close sets
 * a flag and wakes a waiting writer, which then throws IOException.
 */
package kr.co.zenrarex.flyingfile.rudp;

import java.io.IOException;
import java.io.OutputStream;

import kr.co.zenrarex.flyingfile.util.Log;

public class RUDPOutputStream extends OutputStream 
{
    private RUDPSocket socket = null;
    private boolean isClosed = false;
            
    public RUDPOutputStream(RUDPSocket socket) {
        super();
        this.socket = socket;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException 
    {
    	// push returns how many bytes it accepted, and total adds those up across passes.
    	int total = 0;
        byte[] tmpBuf = null;
        do
        {
        	if(tmpBuf != null)
        	{
               	total += socket.getSendWindow().getBuffer().push(tmpBuf, tmpBuf.length);
                Log.e("KHY", "OutPutStream Write() Buffer: " + socket.getSendWindow().getBuffer().getSize() + " isBufferPull: " + socket.getSendWindow().getBuffer().isBufferPull() + " totalPushCnt: " + total + " len: " + len + " off: " + off + " b.length: " + b.length + " tmpBuf.length: " + tmpBuf.length);        		
        	}        	
        	else
        	{
        		// First pass: when off is 0, b itself is passed with length len; otherwise the
        		// off..off+len range is copied.
        		total += socket.getSendWindow().getBuffer().push(off == 0 ? b : java.util.Arrays.copyOfRange(b, off, off + len), len);
                Log.e("KHY", "OutPutStream Write() Buffer: " + socket.getSendWindow().getBuffer().getSize() + " isBufferPull: " + socket.getSendWindow().getBuffer().isBufferPull() + " totalPushCnt: " + total + " len: " + len + " off: " + off + " b.length: " + b.length);        		        		
        	}

        	// block until the send buffer has room again
        	synchronized(this) 
    		{
        		// An if rather than a loop: after one wakeup the method goes on and tries to push
        		// again.
        		if(socket.getSendWindow().getBuffer().isBufferPull() && !isClosed)
        		{
                    try
                    {
                        wait();
                    } 
                    catch(InterruptedException e) 
                    {
                    	e.printStackTrace();
                    }
                } 		
    		}
        	
            if(isClosed)
            {
            	throw new IOException("socket is closed!!");
            }
            
            // Copies the bytes not yet accepted for the next pass; with len 5000 and 3000
            // accepted, tmpBuf gets 2000 bytes starting at b[off + 3000].
            if(total < len)
            {
            	int rmnCnt = len - total;
            	tmpBuf = new byte[rmnCnt];
            	System.arraycopy(b, off + total, tmpBuf, 0, tmpBuf.length);
            }	
            
        }
        while(total<len && !isClosed);
        
        // Reached only once every byte is accepted; a close throws at the check above before
        // getting here.
        socket.pushDATA();
    }
    
    @Override
    public void write(int b) throws IOException 
    {
        //not implemented
    }

    @Override
    public void close() throws IOException 
    {
        super.close();

        // A writer waiting on the full buffer wakes, sees the flag and throws.
        isClosed = true;

        synchronized(this)
        {
    		notifyAll();   
    	}
    }
}
