package kr.co.zenrarex.webserverfileshare.touch;

/**
 * Receives the "filetransfer" push that tells the sender of a file id that a receiver is waiting.
 * It is called on the push service's thread.
 */
public interface TouchPushListener {

	/**
	 * @param sender      relay host the sender must upload to (the push's "host"); empty or "null"
	 *                    when none was given
	 * @param fileid      the file id being received
	 * @param receiver_ip receiver's address for a direct connection, or null
	 * @param port        receiver's port for a direct connection, or null
	 * @param isServer    true when the transfer must go through the relay server
	 */
	public void onTouch(String sender, String fileid, String receiver_ip, String port, boolean isServer);

	/**
	 * The older push path (GCMIntentService) only carries the relay host and the file id, so the
	 * transfer goes through the relay server.
	 */
	public default void onTouch(String sender, String fileid) {
		onTouch(sender, fileid, null, null, true);
	}
}
