/*
 * Keeps the Wi-Fi radio and the CPU awake through one shared instance that owns a Wi-Fi lock and a
 * partial wake lock. changeToWakeMode creates each lock on first use and acquires it.
 * changeToNonWakeMode releases both locks and clears the fields, so the next wake call creates
 * fresh ones. Both methods swallow every exception.
 */
package kr.co.zenrarex.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeLockUtil {
	private static WakeLockUtil instance = null;

	public static WakeLockUtil getInstance() {
		if (instance == null) {
			instance = new WakeLockUtil();
		}
		return instance;
	}

	WifiManager.WifiLock  wifiLock = null;
	PowerManager.WakeLock wakeLock = null;

	// 와이파이 락과 웨이크 락 획득
	public void changeToWakeMode(Context context) {
		try {
			if (wifiLock == null) {
				WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wManager != null) {
					wifiLock = wManager.createWifiLock("wifilock");
				}
			}

			// Without reference counting, a single release frees the lock however often it was
			// acquired.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();

			if (wakeLock == null) {
				PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (pManager != null) {
					// PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off, so
					// callers pair this with changeToNonWakeMode.
					wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wakelock");
				}
			}
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		} catch (Exception e) { 
		}
	}

	// 와이파이 락과 웨이크 락 해제
	public void changeToNonWakeMode(Context context) {
		try {
			if(wifiLock!=null) {
				wifiLock.release();
				wifiLock = null;
			}

			if(wakeLock!=null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
		}
	}
}
