package kr.co.zenrarex.flyingfile.component.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.BuildConfig;
import kr.co.zenrarex.flyingfile.util.DebugUtil;

/**
 * Debug-build screen (StartActivity opens it from the options menu when DebugUtil.isDebug): shows
 * which build is installed, so a tester can tell it from the change log.
 */
public class GitLogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StringBuilder sb = new StringBuilder();
		sb.append("Application: ").append(BuildConfig.APPLICATION_ID).append('\n');
		sb.append("Version: ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
		sb.append("Build type: ").append(BuildConfig.BUILD_TYPE).append('\n');
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			sb.append("Installed: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
		} catch (Exception e) {
			// Not installed as a package (should not happen): the line is left out.
		}
		sb.append("Debug signed: ").append(DebugUtil.getInstance().isDebug(this)).append('\n');

		TextView textView = new TextView(this);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(sb.toString());
		textView.setTextIsSelectable(true);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}
}
