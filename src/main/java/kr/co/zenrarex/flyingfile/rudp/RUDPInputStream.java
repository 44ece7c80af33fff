/*
 * Blocking byte queue between a producer that calls putData and consumers that call read. All
 * three share buffer, pos and size under this object's monitor, and hand off to each other through
 * wait and notifyAll. close sets a flag and wakes every waiter, so blocked reads return -1 and a
 * blocked putData stops waiting.
 */
package kr.co.zenrarex.flyingfile.rudp;

import java.io.IOException;
import java.io.InputStream;

public class RUDPInputStream extends InputStream 
{
    /**
     * Unread bytes sit in buffer from pos to pos + size.
     */
    byte[] buffer;
    int pos = 0;
    int size = 0;

    private boolean isClosed = false;

    /**
     * Swaps in a fresh 358400-byte array and zeroes pos and size, dropping any unread bytes;
     * isClosed is left as it is.
     */
    public void initRUDPInputStream()
    {
    	if(buffer != null)
    	{
    		buffer = null;
    	}
    	
    	buffer = new byte[1024 * 350];
    	pos = 0;
    	size = 0;		
    }
    
    public RUDPInputStream() 
    {
    	buffer = new byte[1024 * 350];
    }

    @Override
    public synchronized int read() throws IOException 
    {
        // Waits with no timeout, so it depends on putData or close calling notifyAll.
        while(size == 0 && !isClosed)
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

        // Once closed, this returns -1 even if unread bytes remain.
        if(isClosed) 
        {
            return -1; 
        }
        else 
        {
            pos++;
            size--;
            return buffer[pos - 1] & 0xFF;
        }
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException 
    {   
        while(size == 0 && !isClosed)
        {
            try 
            {
                wait(1000);
            }
            catch(InterruptedException e) 
            {
                e.printStackTrace();
            }
        }

        if(isClosed) return -1;

        else 
        {
            // Hands over at most len bytes; with size 3000 and len 1024, 1024 bytes are copied,
            // pos moves by 1024 and size drops to 1976.
            int providing = size;

            if(providing > len) providing = len;

            System.arraycopy(buffer, pos, b, off, providing);
            pos += providing;
            size -= providing;

            // Wakes a producer waiting in putData for room.
            notifyAll();

            return providing;
        }
    }

    public synchronized void putData(byte[] data) 
    {
        // wait until there is room for two chunks and the new data
        while((size > buffer.length - (1400 * 2)) || (size + data.length) > buffer.length) 
        {
            if(!isClosed)
            {
                try 
                {
                    wait(1000);
                }
                catch(InterruptedException e) 
                {
                    e.printStackTrace();
                }
            }
            else
            {
                break;
            }
        }

        // Moves the unread bytes to the front so new data can be appended at index size; with pos
        // 1000 and size 500, those 500 bytes end up at 0..499.
        System.arraycopy(buffer, pos, buffer, 0, buffer.length-pos);
        pos = 0;

        try
        {
        	System.arraycopy(data, 0, buffer, size, data.length);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        size += data.length;

        notifyAll();
    }

    @Override
    public void close() throws IOException 
    {
        super.close();

        isClosed = true;

        // notifyAll needs the monitor held; waking lets waiting readers see isClosed.
        synchronized(this)
        {
            notifyAll();   
        }
    }

}
