/*
 * Index range sent as start and end for a GET_ALL notice request.
 */
package kr.co.zenrarex.flyingfile.task;

public class NoticeGetAsyncTaskLimit {
	public int start;
	public int end;
}
