/*
 * Callback with one no-argument method, cancelFileListRecv, for implementers.
 */
package kr.co.zenrarex.flyingfile.callback;

public interface FileListReceiveJobCallback {

    void cancelFileListRecv();
}
