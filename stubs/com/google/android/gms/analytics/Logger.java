/*
 * STAND-IN for Google Analytics' logger (com.google.android.gms.analytics.Logger).
 * Not the real library: it only keeps the level that the app sets.
 */
package com.google.android.gms.analytics;

public class Logger {

	private int logLevel;

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
