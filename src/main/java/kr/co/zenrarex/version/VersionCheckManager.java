package kr.co.zenrarex.version;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.FakeDialogFLAG5DialogListener;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;

/**
 * Forced update check against the web server, and the report of the installed version after a
 * sign-in.
 *
 * startVersionCheck asks the web server for the published version code
 * (ServerConnectUtil.getPublicVersionCode: STRING_WEBSERVER_ADDRESS_GET_VERSION_INFO, the
 * OneStore page on OneStore builds). When it is newer than the installed one, a one-button update
 * dialog is shown on the given activity; however it is closed, the caller's listener gets
 * onUpdateDialogDismiss (the callers then open the store page and exit). No answer, a failed
 * request or an equal/older published version shows nothing.
 */
public class VersionCheckManager {

	private static final String TAG = "VersionCheckManager";

	private static VersionCheckManager instance = null;

	/**
	 * One check at a time: onResume runs it on every return to the screen.
	 */
	private volatile boolean isChecking = false;
	private DialogOneButton updateDialog = null;

	public static synchronized VersionCheckManager getInstance() {
		if (instance == null) {
			instance = new VersionCheckManager();
		}
		return instance;
	}

	private VersionCheckManager() {
	}

	/**
	 * Runs the request on its own thread; the dialog is shown on the activity's UI thread. Does
	 * nothing while a check is running or the update dialog is already up, or when the web server
	 * address is not set.
	 */
	public void startVersionCheck(final Activity activity, final FakeDialogFLAG5DialogListener listener) {
		if (activity == null || isChecking) {
			return;
		}
		if (updateDialog != null && updateDialog.isShowing()) {
			return;
		}
		if (FlyingFileApplication.STRING_WEBSERVER_ADDRESS == null) {
			return;
		}

		isChecking = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				int publicVersionCode = 0;
				try {
					publicVersionCode = ServerConnectUtil.getInstance().getPublicVersionCode();
				} catch (Exception e) {
					// A malformed version code counts as no answer.
					publicVersionCode = 0;
				} finally {
					isChecking = false;
				}

				int installedVersionCode = getInstalledVersionCode(activity);
				Log.d(TAG, "published " + publicVersionCode + ", installed " + installedVersionCode);

				if (publicVersionCode <= 0 || installedVersionCode <= 0 || publicVersionCode <= installedVersionCode) {
					return;
				}

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showUpdateDialog(activity, listener);
					}
				});
			}
		}, TAG).start();
	}

	private void showUpdateDialog(Activity activity, final FakeDialogFLAG5DialogListener listener) {
		if (activity.isFinishing()) {
			return;
		}
		if (updateDialog != null && updateDialog.isShowing()) {
			return;
		}

		String strTitle = activity.getString(R.string.Dialog_Password_Title);
		String strMessage = activity.getString(R.string.Dialog_Update_Message);

		final DialogOneButton dialog = new DialogOneButton(activity, strTitle, strMessage, 3, 1);
		updateDialog = dialog;
		dialog.setCancelable(false);
		dialog.show();
		dialog.setOnOkListener(activity.getString(R.string.Caption_Button_Ok), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				if (updateDialog == dialog) {
					updateDialog = null;
				}
				if (listener != null) {
					listener.onUpdateDialogDismiss();
				}
			}
		});
	}

	/**
	 * Tells the version server which version this account now runs
	 * (ServerConnectUtil.requestUserVersionSet, keyed by the account). Called from LoginAsyncTask
	 * after a good sign-in; it runs on its own thread and its answer is not needed, so a failure
	 * only logs. The password is not sent: the version record is keyed by the account alone.
	 */
	public void startSetVersionInfo(final Context context, final String email, final String password) {
		if (context == null || email == null || FlyingFileApplication.STRING_CHECKOUT_ADDRESS == null) {
			return;
		}

		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
					Object answer = ServerConnectUtil.getInstance().requestUserVersionSet(email, info.versionName, info.versionCode);
					Log.d(TAG, "version set for " + email + ": " + answer);
				} catch (Exception e) {
					Log.d(TAG, "version set failed: " + e);
				}
			}
		}, TAG + "-set").start();
	}

	private static int getInstalledVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
