/*
 * Callback with one no-argument method, cancelFilesend, for implementers.
 */
package kr.co.zenrarex.flyingfile.callback;

public interface FileSendJobCallback {

	void cancelFilesend();
}
