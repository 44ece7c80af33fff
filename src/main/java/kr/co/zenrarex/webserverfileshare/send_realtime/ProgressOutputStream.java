package kr.co.zenrarex.webserverfileshare.send_realtime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.co.zenrarex.flyingfile.domain.FFFile;

/**
 * Stream used by SendTask's direct socket path. It counts every byte written over the whole run
 * (all files) and reports that running count to the listener each time the stream is flushed;
 * SendTask flushes after every chunk.
 */
public class ProgressOutputStream extends FilterOutputStream {

	private final CustomFileBody.ProgressListener listener;
	private long transferred = 0;
	private long reported = -1;
	private FFFile file = null;

	public ProgressOutputStream(OutputStream out, CustomFileBody.ProgressListener listener) {
		super(out);
		this.listener = listener;
	}

	/**
	 * The file whose bytes follow. Only recorded; the count keeps running across files.
	 */
	public void setFile(FFFile file) {
		this.file = file;
	}

	public FFFile getFile() {
		return file;
	}

	public long getTransferred() {
		return transferred;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		transferred += len;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		transferred++;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
		if (listener != null && reported != transferred) {
			reported = transferred;
			listener.transferred(transferred);
		}
	}
}
