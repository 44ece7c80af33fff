/*
 * Multipart file body that reports upload progress and writes each file path at most once per
 * construction. The constructor clears the static sent-path list and the current file, so all
 * instances share this state and each new body resets it. writeTo wraps the output in
 * CountingOutputStream, which calls started once and then transferred with the running byte count.
 * A path already in the list is not written again and sets the static closed flag, which silences
 * listener calls until the next construction.
 */
package kr.co.zenrarex.webserverfileshare.send_realtime;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kr.co.zenrarex.flyingfile.util.Log;

import org.apache.http.entity.mime.content.FileBody;

public class CustomFileBody extends FileBody {

	private ProgressListener listener;
	/**
	 * Static and shared by every instance; once true, CountingOutputStream stops calling the
	 * listener.
	 */
	private static boolean isClosed;
	private static File currentFile;
	/**
	 * Absolute paths already written since the last constructor call, shared across instances.
	 */
	private static ArrayList<String> sendedPath = new ArrayList<String>();
	
	private static File getCurrentFile() {
		return currentFile;
	}

	private static void setCurrentFile(File currentFile) {
		CustomFileBody.currentFile = currentFile;
	}

	public CustomFileBody(File file, ProgressListener listener) {
		super(file);
		this.listener = listener;
		// Message 첫보낼때 
		sendedPath.clear();
		setCurrentFile(null);
		// Reset with the path list so that a new body starts with listener calls enabled.
		isClosed = false;
	}

	/**
	 * Returns FileBody's plain stream, so reads through it are not counted; only writeTo reports
	 * progress.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		getFilename();
		return super.getInputStream();
	}
	
	

	/**
	 * Writes nothing when the file matches currentFile, which the constructor resets.
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		
		// each file path is sent only once; a repeated write marks the body closed
		if(getCurrentFile() == null || !getCurrentFile().getAbsolutePath().equals(getFile().getAbsolutePath())) {
			// Example: files /a then /a again, and the second call writes nothing; /a, /b, /a in
			// turn, and the third finds /a in the list and sets isClosed.
			setCurrentFile(getFile());
			if(!sendedPath.contains(getCurrentFile().getAbsolutePath())) {
				sendedPath.add(getCurrentFile().getAbsolutePath());
				super.writeTo(new CountingOutputStream(out, listener));
			} else {
				isClosed = true;
			}
		} 
	}

	/**
	 * Gets started once per counting stream and the cumulative byte count after each write.
	 */
	public static interface ProgressListener {
		void transferred(long num);
		void started();
	}

	public class CountingOutputStream extends BufferedOutputStream {
		private final ProgressListener listener;
		/**
		 * Per-stream running total that starts at zero; writes of 100 then 50 bytes report 100
		 * then 150.
		 */
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out, 262144);
			this.listener = listener;
			this.transferred = 0;
			Log.d("CustomFilebody", "CountingOutputStream()");
			// started fires at construction, before any byte, unless a repeated path has closed
			// the body.
			if(!isClosed) {
				this.listener.started();
			}
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Writes go straight to the wrapped stream and bypass the inherited buffer, so each
			// reported count has already been handed to out.
			out.write(b, off, len);
			this.transferred += len;
			if(!isClosed) {
				this.listener.transferred(this.transferred);
			}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			if(!isClosed) {
				this.listener.transferred( this.transferred);
			}
		}
	}
}
