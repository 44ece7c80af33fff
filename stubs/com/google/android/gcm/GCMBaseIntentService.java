/*
 * STAND-IN for the old GCM client's service base (com.google.android.gcm.GCMBaseIntentService).
 * Not the real library: it registers with no server and receives nothing by itself. Each intent
 * that is started on the subclass is handed to one of its callbacks: a registration reply
 * (ACTION_REGISTRATION) to onRegistered / onUnregistered / onError, anything else to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		Context context = getApplicationContext();
		if (!ACTION_REGISTRATION.equals(intent.getAction())) {
			onMessage(context, intent);
			return;
		}
		String error = intent.getStringExtra(EXTRA_ERROR);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		if (error != null)
			onError(context, error);
		else if (unregistered != null)
			onUnregistered(context, unregistered);
		else
			onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
	}
}
