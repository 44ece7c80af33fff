package kr.co.zenrarex.storage;

/**
 * Values shared by the storage screens.
 */
public class Constants {

	/**
	 * Time (System.currentTimeMillis) at which the SD card access request (request code 78) was
	 * started. A RESULT_CANCELED that arrives within 100 ms of it means the system refused the
	 * request without asking, and the screens fall back to the SD card guide.
	 */
	public static long external_activeTime = 0;
}
