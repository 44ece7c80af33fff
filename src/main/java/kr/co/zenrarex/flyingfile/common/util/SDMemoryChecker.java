package kr.co.zenrarex.flyingfile.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * Free and total space of the internal (primary shared) storage and of the removable SD card.
 * Sizes are in bytes; 0 when the storage is missing or cannot be read (SD free: -1 without a card).
 */
public class SDMemoryChecker {

	private static SDMemoryChecker instance = null;

	public static SDMemoryChecker getInstance() {
		if (instance == null) {
			instance = new SDMemoryChecker();
		}
		return instance;
	}

	/**
	 * Root folder of the mounted removable storage (SD card), e.g. "/storage/1A2B-3C4D", or null
	 * when there is none. Taken from the second and later entries of getExternalFilesDirs, whose
	 * paths end in "/Android/data/<package>/files".
	 */
	public static String getExternalStorages(Context context) {
		if (context == null || Build.VERSION.SDK_INT < 19) {
			return null;
		}
		File[] dirs;
		try {
			dirs = context.getExternalFilesDirs(null);
		} catch (Exception e) {
			return null;
		}
		if (dirs == null) {
			return null;
		}
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		for (int i = 1; i < dirs.length; i++) {
			File dir = dirs[i];
			if (dir == null) {
				continue;
			}
			try {
				String state = Build.VERSION.SDK_INT >= 21
						? Environment.getExternalStorageState(dir) : Environment.getStorageState(dir);
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					continue;
				}
			} catch (Exception e) {
				// Keep the entry when its state cannot be read.
			}
			String path = dir.getAbsolutePath();
			int index = path.indexOf("/Android/data/");
			String root = index > 0 ? path.substring(0, index) : path;
			if (!root.equals(primary)) {
				return root;
			}
		}
		return null;
	}

	/** Free bytes of the primary shared storage. */
	public long getInternalFreeMemory(Context context) {
		return getFree(Environment.getExternalStorageDirectory());
	}

	/** Total bytes of the primary shared storage. */
	public long getInternalTotalMemory(Context context) {
		return getTotal(Environment.getExternalStorageDirectory());
	}

	/** Free bytes of the SD card, -1 without one (the storage-info reply 40 tells "no SD card" by < 0). */
	public long getExternalFreeMemory(Context context) {
		String sdcard = getExternalStorages(context);
		return sdcard == null ? -1 : getFree(new File(sdcard));
	}

	/** Total bytes of the SD card, 0 without one (callers use > 0 as "an SD card is mounted"). */
	public long getExternalTotalMemory(Context context) {
		String sdcard = getExternalStorages(context);
		return sdcard == null ? 0 : getTotal(new File(sdcard));
	}

	/** True when path lies on the SD card (case-insensitive prefix of its root). */
	public boolean isExternalStorage(Context context, String path) {
		String sdcard = getExternalStorages(context);
		if (sdcard == null || path == null) {
			return false;
		}
		String lower = path.toLowerCase(Locale.ENGLISH);
		String root = sdcard.toLowerCase(Locale.ENGLISH);
		return lower.equals(root) || lower.startsWith(root + "/");
	}

	private long getFree(File dir) {
		try {
			if (dir == null || !dir.exists()) {
				return 0;
			}
			StatFs stat = new StatFs(dir.getPath());
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			return dir == null ? 0 : dir.getUsableSpace();
		}
	}

	private long getTotal(File dir) {
		try {
			if (dir == null || !dir.exists()) {
				return 0;
			}
			StatFs stat = new StatFs(dir.getPath());
			return stat.getBlockCountLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			return dir == null ? 0 : dir.getTotalSpace();
		}
	}
}
