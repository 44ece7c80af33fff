/*
 * Entity wrapper that counts the bytes of another HTTP entity as they are written and reports the
 * running total to a callback. writeTo wraps the target stream in ProgressFilterOutputStream
 * unless it already is one, then lets the wrapped entity write through it.
 */
package kr.co.zenrarex.webserverfileshare.send_realtime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntityWrapper extends HttpEntityWrapper {
	private final ProgressCallback progressCallback;

	public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback progressCallback) {
	    super(entity);
	    this.progressCallback = progressCallback;
	}

	public void writeTo(OutputStream out) throws IOException {
	    // The type check avoids stacking a second counter, which would report every write twice.
	    out = !(out instanceof ProgressFilterOutputStream)
	        ? new ProgressFilterOutputStream(out, progressCallback, this.getContentLength()) : out;
	    wrappedEntity.writeTo(out);
	}

	static class ProgressFilterOutputStream extends FilterOutputStream {
	
	    private final ProgressCallback progressCallback;
	    /**
	     * Cumulative count; writes of 4096 then 10 bytes report 4096, then 4106.
	     */
	    private long transferred;
	    private long totalBytes;
		
	    ProgressFilterOutputStream(OutputStream out, ProgressCallback progressCallback, long totalBytes) {
	        super(out);
	        
	        this.progressCallback = progressCallback;
	        this.transferred = 0;
	        this.totalBytes = totalBytes;
	    }
	
	    public void write(byte[] b, int off, int len) throws IOException {
	        // write to the wrapped stream directly; super.write would go through write(int) and count twice
	        out.write(b, off, len);
	        this.transferred += len;
	        // The callback runs on the writing thread after every chunk; a null callback makes the
	        // first write throw.
	        this.progressCallback.progress(this.transferred);
	    }
	
	    public void write(int b) throws IOException {
	        out.write(b);
	        this.transferred++;
	        this.progressCallback.progress(this.transferred);
	    }
	    
	    private float getCurrentProgress() {
	    	float progress = ((float) transferred / totalBytes) * 100;
	    	return progress;
	    }
	    
	}

	public interface ProgressCallback {
	    public void progress(long progress);
	}
}
