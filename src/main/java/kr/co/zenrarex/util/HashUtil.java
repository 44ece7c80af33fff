package kr.co.zenrarex.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Hashes used for passwords and device ids sent to the server and the PC agent.
 */
public class HashUtil {

	private static HashUtil instance = null;

	public static HashUtil getInstance() {
		if (instance == null) {
			instance = new HashUtil();
		}
		return instance;
	}

	/**
	 * SHA-256 of the UTF-8 bytes of str as 64 lower-case hex digits; "" for null (or if the
	 * digest is unavailable).
	 */
	public String testSHA256(String str) {
		if (str == null) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(str.getBytes(Charset.forName("UTF-8")));
			return toHex(digest);
		} catch (Exception e) {
			return "";
		}
	}

	/** MD5 of the UTF-8 bytes of str as 32 lower-case hex digits; "" for null. */
	public String testMD5(String str) {
		if (str == null) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(str.getBytes(Charset.forName("UTF-8"))));
		} catch (Exception e) {
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
