package kr.co.zenrarex.util;

/**
 * Small string helpers.
 */
public class StringUtil {

	private static StringUtil instance = null;

	public static StringUtil getInstance() {
		if (instance == null) {
			instance = new StringUtil();
		}
		return instance;
	}

	/**
	 * How many times c occurs in str; 0 for null. Used to tell a storage root such as "/sdcard"
	 * (one '/') from a folder below it.
	 */
	public int getCountChar(String str, char c) {
		if (str == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/** True for null or "". */
	public boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
