/*
 * Callbacks the client task calls on the UI thread for start, finish, errors, connection ready and
 * received toasts.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

public interface TetheringClientTaskListener
{
	public abstract void onStartClientTask();
	public abstract void onFinishClientTask();
	public abstract void onErrorClientTask(String strMsg);
	public abstract void onReady();
	public abstract void onRecvToast(String strMsg);
}
