package kr.co.zenrarex.flyingfile.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

/**
 * This app's version and the way to its store page.
 */
public class PackageUtil {

	private static PackageUtil instance = null;

	public static PackageUtil getInstance() {
		if (instance == null) {
			instance = new PackageUtil();
		}
		return instance;
	}

	private PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** versionName of the installed app, or null when it cannot be read. */
	public String getCurrentVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	/** versionCode of the installed app, or 0 when it cannot be read. */
	@SuppressWarnings("deprecation")
	public int getCurrentVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * Opens this app's page in the Google Play app, or on the Play web site when the store app is
	 * missing.
	 */
	public void showGooglePlayThisPackage(Context context) {
		String pkg = context.getPackageName();
		if (!startView(context, "market://details?id=" + pkg, -1)) {
			startView(context, "https://play.google.com/store/apps/details?id=" + pkg, -1);
		}
	}

	/**
	 * Opens this app's page in the ONE store app; without that app, the Google Play page is opened
	 * instead. requestCode is used when context is an Activity, so the caller can tell which
	 * screen sent the user to the store (it is ignored otherwise).
	 */
	public void showOneStoreThisPackage(Context context, int requestCode) {
		String pkg = context.getPackageName();
		if (!startView(context, "onestore://common/product/" + pkg, requestCode)) {
			showGooglePlayThisPackage(context);
		}
	}

	/** False when no activity handles the address. */
	private boolean startView(Context context, String url, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			if (context instanceof Activity && requestCode >= 0) {
				((Activity) context).startActivityForResult(intent, requestCode);
			} else {
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
