/*
 * STAND-IN for the old one-file KakaoLink SDK class (KakaoLink), which apps copied into their own
 * package; KaKaoLinkWrapper uses it from kr.co.zenrarex.util without an import.
 * Not the real library: there is no KakaoTalk here, so a link is shared the plain Android way,
 * as text (message and address) through an ACTION_SEND chooser. It is "available" when some
 * installed app takes ACTION_SEND text/plain.
 */
package kr.co.zenrarex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Map;

public class KakaoLink {

	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	/** True when some app can take a shared text. */
	public boolean isAvailableIntent() {
		PackageManager pm = context.getPackageManager();
		return pm != null && !pm.queryIntentActivities(sendIntent("", ""), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** Shares the message and the address; app id, version, name and encoding only fill the subject. */
	public void openKakaoLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding) {
		share(activity, appName, message, url);
	}

	/**
	 * Shares the message and the link. The meta info (per-OS install and run addresses) has no
	 * place in a plain text share; the Android install address is added when there is one.
	 */
	public void openKakaoAppLink(Activity activity, String link, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		String text = link;
		if (metaInfoArray != null) {
			for (Map<String, String> metaInfo : metaInfoArray) {
				if ("android".equals(metaInfo.get("os")) && metaInfo.get("installurl") != null) {
					text = text + "\n" + metaInfo.get("installurl");
					break;
				}
			}
		}
		share(activity, appName, message, text);
	}

	private void share(Activity activity, String appName, String message, String url) {
		Intent intent = sendIntent(appName, (message == null ? "" : message + "\n") + (url == null ? "" : url));
		activity.startActivity(Intent.createChooser(intent, appName));
	}

	private static Intent sendIntent(String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
}
