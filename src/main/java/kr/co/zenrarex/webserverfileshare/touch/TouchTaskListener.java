package kr.co.zenrarex.webserverfileshare.touch;

/**
 * Callbacks of TouchTask on the UI thread; onTouchResponse receives null when polling failed.
 */
public interface TouchTaskListener {
	public void onTouchRequest();
	public void onTouchResponse(Result result);
}
