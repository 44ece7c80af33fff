/*
 * Polled by getDocumentFileItemList before each entry; returning false stops the scan early.
 */
package kr.co.zenrarex.util;

public interface FileListUtilListener
{
	public boolean onAbleListSend();
}
