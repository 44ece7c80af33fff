/*
 * STAND-IN for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId).
 * Not the real library: no server hands out the push token. It is a random UUID made once per
 * install and kept in SharedPreferences ("firebase_iid_standin"), so it stays the same across
 * runs of the app until its data is cleared. Like the real getInstance(), it takes no Context:
 * it finds the running Application itself; with none (plain JVM) the token lives for the process.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final String PREFS = "firebase_iid_standin";
	private static final String KEY_TOKEN = "token";

	private static FirebaseInstanceId instance;

	private String token;

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	public synchronized String getToken() {
		if (token != null)
			return token;
		Context context = currentApplication();
		if (context == null) {
			token = UUID.randomUUID().toString();
			return token;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	/** The running Application, as the real library gets it from its own start-up provider. */
	private static Context currentApplication() {
		try {
			Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return app instanceof Context ? (Context) app : null;
		} catch (Exception e) {
			return null;
		}
	}
}
