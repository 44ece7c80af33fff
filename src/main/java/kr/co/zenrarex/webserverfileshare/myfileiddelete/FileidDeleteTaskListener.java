/*
 * Callbacks fired before the delete request and with its result, null on error.
 */
package kr.co.zenrarex.webserverfileshare.myfileiddelete;

public interface FileidDeleteTaskListener
{
	public abstract void onFileidDeleteRequest();
	public abstract void onFileidDeleteResponse(FileidDeleteTaskResult result);
}
