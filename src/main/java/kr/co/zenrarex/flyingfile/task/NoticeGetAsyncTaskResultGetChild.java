/*
 * Successful GET_CHILD reply with one notice's id and its contents.
 */
package kr.co.zenrarex.flyingfile.task;

public class NoticeGetAsyncTaskResultGetChild extends NoticeGetAsyncTaskResult {
	public int notice_id;
	public String notice_contents;
}
