/*
 * Callbacks StatusTask makes around a request; the result may be null.
 */
package kr.co.zenrarex.webserverfileshare.status;

public interface StatusTaskListener {
	
	public void onRequest();
	public void onResponse(StatusResult result);

}
