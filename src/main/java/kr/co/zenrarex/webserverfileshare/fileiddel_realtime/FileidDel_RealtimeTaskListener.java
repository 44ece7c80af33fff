package kr.co.zenrarex.webserverfileshare.fileiddel_realtime;

/**
 * Optional callback of FileidDel_RealtimeTask on the UI thread: true when the server answered
 * "Success".
 */
public interface FileidDel_RealtimeTaskListener {
	public void onFileidDelResponse(boolean isSuccess, String msg);
}
