/*
 * Callbacks for NoticeGetAsyncTask; onGetFinish may receive null on no network or error.
 */
package kr.co.zenrarex.flyingfile.task;

public interface NoticeGetAsyncTaskListener {
	public void onGetStart();

	public void onGetFinish(NoticeGetAsyncTaskResult result);

}
