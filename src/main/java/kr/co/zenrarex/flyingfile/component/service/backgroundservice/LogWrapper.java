package kr.co.zenrarex.flyingfile.component.service.backgroundservice;

import kr.co.zenrarex.flyingfile.util.Log;

/**
 * Trace log of the background service and its message handling: each print goes to the app's
 * log facade under one tag, with the calling thread's name so interleaved jobs can be told apart.
 */
public class LogWrapper {

	private static final String TAG = "BackgroundService";

	private static LogWrapper instance = null;

	public static synchronized LogWrapper getInstance() {
		if (instance == null) {
			instance = new LogWrapper();
		}
		return instance;
	}

	public void print(String msg) {
		Log.d(TAG, "[" + Thread.currentThread().getName() + "] " + msg);
	}
}
