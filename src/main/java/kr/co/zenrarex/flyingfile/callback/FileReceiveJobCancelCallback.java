/*
 * Callback with one no-argument method, cancelTimerFileRecv, for implementers.
 */
package kr.co.zenrarex.flyingfile.callback;

public interface FileReceiveJobCancelCallback {

    public void cancelTimerFileRecv();
}
