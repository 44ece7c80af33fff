package kr.co.zenrarex.util;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

import kr.co.zenrarex.flyingfile.util.Installation;

/**
 * Device facts sent to the server together with the push key.
 */
public class DeviceUtill {

	/**
	 * Settings.Secure.ANDROID_ID of this device. Where the system has none (some emulators and
	 * test hosts), the app's own installation id stands in, so the result is never empty.
	 */
	public static String getAndroidID(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			id = null;
		}
		if (id == null || id.length() == 0) {
			id = Installation.id(context).replace("-", "");
		}
		return id;
	}

	/**
	 * Language of the current configuration as its ISO 639 code, e.g. "ko", "ja" or "en".
	 */
	@SuppressWarnings("deprecation")
	public static String getLocal(Context context) {
		Locale locale = null;
		try {
			locale = context.getResources().getConfiguration().locale;
		} catch (Exception e) {
			locale = null;
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale.getLanguage();
	}

	/**
	 * The app's cache folder on the shared storage, or the internal cache folder when the shared
	 * storage is not available; null only if neither exists.
	 */
	public static File getExternalCacheDir(Context context) {
		File dir = null;
		try {
			dir = context.getExternalCacheDir();
		} catch (Exception e) {
			dir = null;
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir;
	}
}
