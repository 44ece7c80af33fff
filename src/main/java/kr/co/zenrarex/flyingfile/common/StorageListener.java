package kr.co.zenrarex.flyingfile.common;

import android.content.Intent;

/**
 * Told by StorageReceiver when a storage volume (the SD card) is mounted or unmounted.
 */
public interface StorageListener {

	/**
	 * @param intent  the ACTION_MEDIA_MOUNTED or ACTION_MEDIA_UNMOUNTED broadcast
	 * @param mounted true for a mount, false for an unmount
	 */
	void onUpdateMounted(Intent intent, boolean mounted);
}
