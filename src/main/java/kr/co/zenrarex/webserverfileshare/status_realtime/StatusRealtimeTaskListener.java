package kr.co.zenrarex.webserverfileshare.status_realtime;

/**
 * Callbacks of StatusRealtimeTask on the UI thread; the result is null when the request or the
 * reply parsing failed.
 */
public interface StatusRealtimeTaskListener {
	public void onStatusRealtimeRequest();
	public void onStatusRealtimeResult(StatusRealtimeTaskResult result);
}
