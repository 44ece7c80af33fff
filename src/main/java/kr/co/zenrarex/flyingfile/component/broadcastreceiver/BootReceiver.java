package kr.co.zenrarex.flyingfile.component.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * Remembers whether the device is shutting down. StorageReceiver ignores the storage
 * unmount broadcasts that a shutdown sends, so the save location is not reset then.
 * At boot, with the settings' auto run on, the stored auto sign-in account connects to its PC.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * True from ACTION_SHUTDOWN (or a reboot) until the next boot completes or the process
	 * starts again.
	 */
	public static boolean IS_SHUTDOWN = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_SHUTDOWN.equals(action) || Intent.ACTION_REBOOT.equals(action)) {
			IS_SHUTDOWN = true;
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			IS_SHUTDOWN = false;
			SharedPreferenceUtil pref = SharedPreferenceUtil.getInstance();
			String email = pref.getAccount(context);
			if (pref.getStartWhenDeviceBoot(context) && pref.getAutoLogin(context) && email != null
					&& pref.getPassword(context) != null) {
				// No screen binds at boot to ask for the PC, so the start asks for it itself.
				BackgroundService.startService(context, email, true);
			}
		}
	}
}
