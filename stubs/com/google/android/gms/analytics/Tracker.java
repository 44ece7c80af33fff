/*
 * STAND-IN for Google Analytics' tracker (com.google.android.gms.analytics.Tracker).
 * Not the real library: no network; each hit is only written to android.util.Log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private static final String TAG = "AnalyticsStandIn";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d(TAG, trackingId + " screen=" + screenName + " hit=" + hit);
	}
}
