package kr.co.zenrarex.webserverfileshare.fileid_realtime;

/**
 * Callbacks of FileidRealtimeTask on the UI thread; onCreateResponse receives null when the
 * request or the reply parsing failed.
 */
public interface FileidRealtimeTaskListener {
	public void onCreateRequest();
	public void onCreateResponse(Result result);
}
