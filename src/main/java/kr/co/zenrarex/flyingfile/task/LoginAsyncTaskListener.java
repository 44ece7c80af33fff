/*
 * UI-thread callbacks that LoginAsyncTask calls before and after its login work.
 */
package kr.co.zenrarex.flyingfile.task;

public interface LoginAsyncTaskListener {
	public void onTaskStart();
	public void onTaskFinish(LoginAsyncTaskResult result);
}
