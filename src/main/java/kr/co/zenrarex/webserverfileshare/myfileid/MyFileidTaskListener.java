/*
 * Callbacks for the file id task's start and its result.
 */
package kr.co.zenrarex.webserverfileshare.myfileid;

public interface MyFileidTaskListener {
	void onFileidRequest();
	void onFileidResponse(MyFileidTaskResult result);
}
