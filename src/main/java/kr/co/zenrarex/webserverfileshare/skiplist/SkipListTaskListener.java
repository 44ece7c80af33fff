package kr.co.zenrarex.webserverfileshare.skiplist;

/**
 * Callbacks of SkipListTask on the UI thread. onSkipListResult always gets a result, never null.
 */
public interface SkipListTaskListener {
	public void onSkipListRequest();
	public void onSkipListResult(SkipListTaskResult result);
}
