/*
 * STAND-IN for Firebase Cloud Messaging's service base (com.google.firebase.messaging.FirebaseMessagingService).
 * Not the real library: it receives nothing by itself. A run hands a push to the app's subclass
 * either by calling onMessageReceived(new RemoteMessage(data)) on it, or by starting the service
 * with an intent (action ACTION_MESSAGING_EVENT) whose string extras are the data map; the
 * message is then handed over on the main thread and the start is stopped.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	/** Called with each push message; the app overrides it. */
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			Map<String, String> data = new HashMap<String, String>();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					if (value != null)
						data.put(key, String.valueOf(value));
				}
			}
			onMessageReceived(new RemoteMessage(data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
