/*
 * Successful GET_ALL reply listing notices with id, subject and date.
 */
package kr.co.zenrarex.flyingfile.task;

import java.util.List;

import kr.co.zenrarex.flyingfile.domain.NoticeDomain;

public class NoticeGetAsyncTaskResultGetAll extends NoticeGetAsyncTaskResult {
	public List<NoticeDomain> itemlist;
}
