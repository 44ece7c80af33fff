/*
 * STAND-IN for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics).
 * Not the real library: it sends nothing over the network. Only the members that the app
 * calls are here; trackers it hands out only log their hits with android.util.Log.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** The id is an XML resource that would configure the tracker; the stand-in only names it. */
	public Tracker newTracker(int configResId) {
		return new Tracker("res:" + configResId);
	}

	/** Nothing is queued, so there is nothing to dispatch. */
	public void dispatchLocalHits() {
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
