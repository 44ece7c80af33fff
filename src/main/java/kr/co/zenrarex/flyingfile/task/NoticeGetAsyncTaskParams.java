/*
 * Request fields for NoticeGetAsyncTask: notice_id applies to GET_CHILD, limit to GET_ALL.
 */
package kr.co.zenrarex.flyingfile.task;

public class NoticeGetAsyncTaskParams {
	public String function;
	public NoticeGetAsyncTaskLimit limit;
	public int lang;
	public int groupPosition;
	public int notice_id;
}
