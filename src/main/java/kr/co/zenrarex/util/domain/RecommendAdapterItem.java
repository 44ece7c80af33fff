package kr.co.zenrarex.util.domain;

import android.graphics.drawable.Drawable;

/**
 * One app offered by the recommend (share) dialog: its icon and label, and the component that
 * receives the share intent.
 */
public class RecommendAdapterItem {

	private Drawable icon;
	private String appName;
	private String packageName;
	private String className;

	public RecommendAdapterItem(Drawable icon, String appName, String packageName, String className) {
		this.icon = icon;
		this.appName = appName;
		this.packageName = packageName;
		this.className = className;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}
}
