package kr.co.zenrarex.webserverfileshare.upload;

import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FileBody of the upload package: tells its listener when the file starts and how many of its
 * bytes have been written so far.
 */
public class CustomFileBody extends FileBody {

	private final ProgressListener listener;

	public CustomFileBody(File file, ProgressListener listener) {
		super(file);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		final File file = getFile();
		listener.started(file);
		super.writeTo(new FilterOutputStream(out) {
			private long transferred;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(file, transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(file, ++transferred);
			}
		});
	}

	public interface ProgressListener {
		void started(File file);

		void transferred(File file, long num);
	}
}
