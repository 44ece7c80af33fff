/*
 * STAND-IN for Kakao's log helper (com.kakao.util.helper.log.Logger).
 * Not the real library: writes to android.util.Log.
 */
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {

	private static final String TAG = "KakaoStandIn";

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
