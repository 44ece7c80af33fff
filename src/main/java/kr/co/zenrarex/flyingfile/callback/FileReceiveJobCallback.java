/*
 * Callback with one no-argument method, cancelFileRecv, for implementers.
 */
package kr.co.zenrarex.flyingfile.callback;

public interface FileReceiveJobCallback {

    void cancelFileRecv();
}
