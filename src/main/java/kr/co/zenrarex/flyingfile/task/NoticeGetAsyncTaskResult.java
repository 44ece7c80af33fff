/*
 * Base notice result, used directly for failures; successes use the subclasses.
 */
package kr.co.zenrarex.flyingfile.task;

public class NoticeGetAsyncTaskResult {
	public String mode;
	public int groupPosition;
	public boolean isSuccess;
	public String msg;
	public String function;
	public NoticeGetAsyncTaskLimit limit;
}
