/*
 * Converts between primitives and byte arrays in a chosen byte order, between hex strings and
 * bytes, and between bitmaps and JPEG bytes, and also reads whole files into memory. It also turns
 * byte counts into readable sizes: progressConverse calls memoryConverse2, which calls
 * longToMemoryStruct with a negative type so the unit is picked automatically. The only state is
 * the lazily created shared instance.
 */
package kr.co.zenrarex.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("DefaultLocale")
public class UnitTransfer {

	private static UnitTransfer instance = null;

	/**
	 * Returns one shared instance, created on the first call; since the class keeps no other
	 * state, a new object behaves the same.
	 */
	public static UnitTransfer getInstance() {
		if (instance == null) {
			instance = new UnitTransfer();
		}
		return instance;
	}

	public byte[] intToByteArray(int value) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / 8); 
		byteBuffer.putInt(value);

		// order는 putInt 이후에 설정되므로 반환되는 배열에는 영향을 주지 않는다.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		return byteBuffer.array();
	}

	public byte[] intToByteArray(int value, ByteOrder byteOrder) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / 8); 
		// order는 putInt 이전에 설정되어 반환되는 배열에 반영된다.
		byteBuffer.order(byteOrder);
		byteBuffer.putInt(value);

		return byteBuffer.array();
	}

	public int byteArrayToInt(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / 8); 

		// 입력의 마지막 4바이트를 사용하고, 부족하면 뒤를 0으로 채운다.
		byte[] in_bytes = new byte[Integer.SIZE / 8];
		for (int i = 0; i < in_bytes.length; i++) {
			// For {0x34, 0x12} this builds {0x34, 0x12, 0, 0}, which reads little-endian as
			// 0x1234.
			if (bytes.length < in_bytes.length) {
				in_bytes[i] = (i < bytes.length) ? bytes[i] : 0x00;
			} else {
				// With five or more input bytes only the last four are kept, so {1,2,3,4,5}
				// becomes {2,3,4,5} and reads little-endian as 0x05040302.
				in_bytes[i] = bytes[bytes.length + i - in_bytes.length];
			}
		}

		byteBuffer = ByteBuffer.wrap(in_bytes);

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN); 

		return byteBuffer.getInt();
	}

	public int byteArrayToInt(byte[] bytes, ByteOrder byteOrder) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / 8); 

		// 입력의 마지막 4바이트를 사용하고, 부족하면 앞을 0으로 채운다.
		byte[] in_bytes = new byte[Integer.SIZE / 8];
		for (int i = 0; i < in_bytes.length; i++) {
			// Pads at the front, so {0x12, 0x34} becomes {0, 0, 0x12, 0x34}, which reads as 0x1234
			// in BIG_ENDIAN; byteOrder only matters after this step.
			if (bytes.length + i < in_bytes.length) {
				in_bytes[i] = 0x00;
			} else {
				in_bytes[i] = bytes[bytes.length + i - in_bytes.length];
			}
		}

		byteBuffer = ByteBuffer.wrap(in_bytes);

		byteBuffer.order(byteOrder); 

		return byteBuffer.getInt();
	}

	public byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.
		byte[] bytes = new byte[(int)length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read returns -1 at end of stream, which ends the loop early, so the check below turns a
		// file that yields fewer bytes than its length into an IOException.
		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
		} finally {
			is.close();
		}
	}

	public byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The result is compressed JPEG data at the highest quality setting, not raw pixels, which
		// is what byteArrayToBitmap decodes.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		return byteArray;
	}

	public Bitmap byteArrayToBitmap(byte[] byteArray) {
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}

	/**
	 * Non-static inner class, so instances are made through a UnitTransfer, as longToMemoryStruct
	 * does; nType holds one of the three constants and dSize the amount in that unit.
	 */
	public class MemoryStruct {
		public static final int KB = 0x00;
		public static final int MB = 0x01;
		public static final int GB = 0x02;

		int nType = KB;
		double dSize = 0;
	}

	public MemoryStruct longToMemoryStruct(long size, int nType) {
		double db_size = (double)size;
		// A non-negative nType forces that unit, and a value above GB matches no case, so dSize
		// stays in bytes; a negative nType, as memoryConverse2 passes, goes to the automatic
		// choice below.
		if (0 <= nType) {
			MemoryStruct reulst = new MemoryStruct();
			reulst.nType = nType;
			// 단위에 따라 1024로 나누는 횟수가 달라지도록 의도적으로 fall-through 한다.
			switch(nType) {
			case MemoryStruct.GB:
				db_size = db_size / 1024;

			case MemoryStruct.MB:
				db_size = db_size / 1024;

			case MemoryStruct.KB:
				db_size = db_size / 1024;
			}

			// Only KB results are rounded up, so 1536 bytes forced to KB gives 2.
			reulst.dSize = (nType==0)?Math.ceil(db_size):db_size;

			return reulst;
		}

		if (size == 0) {
			MemoryStruct reulst = new MemoryStruct();
			reulst.nType = MemoryStruct.KB;
			reulst.dSize = 0;

			return reulst;
		}

		// Any non-zero size under 1024 bytes is reported as 1 KB rather than as a fraction.
		if (size < 1024) {
			MemoryStruct reulst = new MemoryStruct();
			reulst.nType = MemoryStruct.KB;
			reulst.dSize = 1;

			return reulst;
		}

		// For 1536 bytes, db_size becomes 1.5 and dMb is below 1, so the result is 2 KB after
		// rounding up; for 3145728 bytes dMb is 3, giving MB with 3.0.
		db_size = db_size / 1024;
		double dMb = db_size / 1024;

		if (dMb < 1) {
			MemoryStruct reulst = new MemoryStruct();
			reulst.nType = MemoryStruct.KB;
			reulst.dSize = Math.ceil(db_size);

			return reulst;
		}

		double dGb = dMb / 1024;

		if (dGb < 1) {
			MemoryStruct reulst = new MemoryStruct();
			reulst.nType = MemoryStruct.MB;
			reulst.dSize = dMb;

			return reulst;
		}

		MemoryStruct reulst = new MemoryStruct();
		reulst.nType = MemoryStruct.GB;
		reulst.dSize = dGb;

		return reulst;
	}

	public String memoryConverse2(long size) {
		MemoryStruct st = longToMemoryStruct(size, -1);

		String szReturn = null;
		switch (st.nType) {
		case MemoryStruct.KB:
			szReturn = st.dSize + " KB";
			break;

		case MemoryStruct.MB:
		case MemoryStruct.GB:
			// 소수점 첫째 자리 아래는 버린다.
			double dGB = (int)(st.dSize * 10);
			dGB = dGB / 10.0;
			szReturn = dGB + ((st.nType==MemoryStruct.MB)?" MB":" GB");
			break;
		}

		return szReturn;
	}

	public String memoryConverseToMB(long Byte) {
		// Integer division drops the remainder, so 1572864 bytes gives "1MB".
		return (Byte / (1024*1024)) + "MB";
	}


	public class ProgressStruct {
		public int per;
		public String progress;
	}

	public ProgressStruct progressConverse(long current, long full) {
		double db_full = (double)full;

		// Clamping keeps per at or below 100; when full is 0, current becomes 0 and 0.0/0.0 is
		// NaN, which casts to 0.
		if (current > full) current = full;

		int per = (int)(((double)current / db_full) * 100);

		String current_size = memoryConverse2(current);
		String total_size = memoryConverse2(full);

		// For current 512 and full 2048 this yields "25% [ 1.0 KB / 2.0 KB ]", because sizes under
		// 1 KB show as 1 KB.
		String percent = String.format("%d%% [ %s / %s ]"
				,per, current_size, total_size);

		ProgressStruct progress = new ProgressStruct();
		progress.per = per;
		progress.progress = percent;

		return progress;
	}
	public byte[] hexToByteArray(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}

		// Each byte takes two hex digits, so an odd-length string drops its last digit, and a
		// non-hex pair makes parseInt throw NumberFormatException.
		byte[] ba = new byte[hex.length() / 2];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}

		return ba;
	}

	public String byteArrayToHex(byte[] ba) {
		if (ba == null || ba.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
			// Masking with 0xff maps a negative byte to 0..255, and the leading zero plus taking
			// the last two characters pads single digits, so 0x0a gives "0a" and 0xff gives "ff".
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

	public byte[] longtoByteArray(long value) {
		// Big-endian, with the most significant byte at index 0, matching byteArraytoLong.
		byte[] target = new byte[8];

		target[0] = (byte) ((value >> 56) & 0xff);
		target[1] = (byte) ((value >> 48) & 0xff);
		target[2] = (byte) ((value >> 40) & 0xff);
		target[3] = (byte) ((value >> 32) & 0xff);
		target[4] = (byte) ((value >> 24) & 0xff);
		target[5] = (byte) ((value >> 16) & 0xff);
		target[6] = (byte) ((value >>  8) & 0xff);
		target[7] = (byte) ((value >>  0) & 0xff);

		return target;
	}

	public long byteArraytoLong(byte[] target) {
		long value = 0;

		// Any other length returns 0, which looks the same as an encoded zero.
		if (target == null || target.length != 8) {
			return value;
		}

		// Each byte is masked after widening, so a negative byte does not sign-extend ones into
		// the higher bits.
		value = (((long)target[0] & 0xff) << 56) |
				(((long)target[1] & 0xff) << 48) |
				(((long)target[2] & 0xff) << 40) |
				(((long)target[3] & 0xff) << 32) |
				(((long)target[4] & 0xff) << 24) |
				(((long)target[5] & 0xff) << 16) |
				(((long)target[6] & 0xff) <<  8) |
				(((long)target[7] & 0xff) <<  0);

		return value;
	}

	public byte[] chartoByteArray(char value) {
		byte[] target = new byte[2];
		// Big-endian, with the high byte first, which is the inverse of byteArraytoChar.
		target[0] = (byte) ((value >> 8) & 0xff);
		target[1] = (byte) ((value >> 0) & 0xff);

		return target;
	}

	public char byteArraytoChar(byte[] target) {
		char value = 0;

		if (target == null || target.length != 2) {
			return value;
		}

		value = (char) ((((long)target[0] & 0xff) << 8) |
				(((long)target[1] & 0xff) << 0));

		return value;
	}
}
