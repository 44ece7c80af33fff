package kr.co.zenrarex.flyingfile.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.RecommendAdapter;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.util.domain.RecommendAdapterItem;

/**
 * Sharing text out of the app: recommending the app to friends, and handing a file id to
 * someone who should receive the files.
 */
public class ShareUtil {

	/** Web page of the file-id service; the download link is this + web_download_link2 + id. */
	private static final String WEB_URL = "https://www.sendbox.example/";

	private static ShareUtil instance = null;

	public static ShareUtil getInstance() {
		if (instance == null) {
			instance = new ShareUtil();
		}
		return instance;
	}

	/**
	 * Lists the apps that can send text (icon and name) in a dialog titled dialogTitle. Tapping
	 * one sends contents (with subject) to that app and closes the dialog. Without any such app
	 * the system chooser is tried instead.
	 */
	public DialogOneButton showRecommendDialog(final Context context, final String contents, final String subject, String dialogTitle) {
		final Intent base = buildTextIntent(contents, subject);

		List<ResolveInfo> infos = null;
		try {
			infos = context.getPackageManager().queryIntentActivities(base, 0);
		} catch (Exception e) {
			infos = null;
		}
		if (infos == null || infos.isEmpty()) {
			startChooser(context, base, dialogTitle);
			return null;
		}

		final RecommendAdapter adapter = new RecommendAdapter(context, R.layout.view_recommend_item);
		PackageManager pm = context.getPackageManager();
		for (ResolveInfo info : infos) {
			if (info.activityInfo == null) {
				continue;
			}
			CharSequence label = info.loadLabel(pm);
			adapter.add(new RecommendAdapterItem(info.loadIcon(pm), label == null ? info.activityInfo.packageName : label.toString(),
					info.activityInfo.packageName, info.activityInfo.name));
		}

		try {
			final DialogOneButton dialog = new DialogOneButton(context, dialogTitle, null, Gravity.CENTER, 1);
			dialog.setOnOkListener(context.getString(R.string.Caption_Button_Close), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setAdapter(adapter, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RecommendAdapterItem item = adapter.getItem(position);
					Intent intent = new Intent(base);
					intent.setClassName(item.getPackageName(), item.getClassName());
					start(context, intent);
					dialog.dismiss();
				}
			});
			dialog.show();
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
			startChooser(context, base, dialogTitle);
		}
		return null;
	}

	/**
	 * Shares a file id through the system chooser (titled chooserTitle). A normal id also carries
	 * the web download link; a secure (one-time) id can only be received in the app, so only the
	 * id itself is sent. account, when known, is named as the sender in the subject.
	 * isServiceRunning tells whether the PC service runs; the text is the same either way.
	 */
	public void showFileidShare(Context context, String fileid, String account, String chooserTitle, boolean isSecure, boolean isServiceRunning) {
		if (fileid == null) {
			return;
		}
		String link = isSecure ? "" : Common.getInstance().changeJpURL(WEB_URL) + context.getString(R.string.web_download_link2) + fileid;
		String text = context.getString(R.string.share_fileid_text, fileid, link).trim();
		String subject = context.getString(R.string.Cloud_Caption_ID, fileid);
		if (account != null && account.length() > 0) {
			subject = subject + " (" + account + ")";
		}
		startChooser(context, buildTextIntent(text, subject), chooserTitle);
	}

	private Intent buildTextIntent(String text, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
		return intent;
	}

	private void startChooser(Context context, Intent intent, String title) {
		start(context, Intent.createChooser(intent, title == null ? context.getString(R.string.share_recommend_chooser) : title));
	}

	private void start(Context context, Intent intent) {
		try {
			if (!(context instanceof android.app.Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
