package kr.co.zenrarex.flyingfile.rudp.util;

import java.nio.ByteOrder;

import kr.co.zenrarex.util.UnitTransfer;

/**
 * Static byte conversions used by the UDP/STUN/RUDP code. All are big-endian unless a byte order
 * is given; they share their implementation with {@link UnitTransfer}.
 */
public final class Utils {

	private Utils() {
	}

	/** 8 bytes, most significant first. */
	public static byte[] longtoByteArray(long value) {
		return UnitTransfer.getInstance().longtoByteArray(value);
	}

	/** Reads 8 bytes, most significant first; any other length gives 0. */
	public static long byteArraytoLong(byte[] target) {
		return UnitTransfer.getInstance().byteArraytoLong(target);
	}

	/** Reads 2 bytes, most significant first, as an unsigned value; any other length gives 0. */
	public static char byteArraytoChar(byte[] target) {
		return UnitTransfer.getInstance().byteArraytoChar(target);
	}

	/** Reads up to the last 4 bytes in the given order, padding shorter input with leading zeros. */
	public static int byteArrayToInt(byte[] bytes, ByteOrder byteOrder) {
		return UnitTransfer.getInstance().byteArrayToInt(bytes, byteOrder);
	}
}
