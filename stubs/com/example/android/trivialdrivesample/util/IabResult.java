/*
 * STAND-IN for the in-app billing helper's result (com.example.android.trivialdrivesample.util.IabResult).
 * Not the real library: a response code (0 = success) and a message.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
