/*
 * STAND-IN for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage).
 * Not the real library: it only holds the data map that a run builds it with.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
	}

	public Map<String, String> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "RemoteMessage" + data;
	}
}
