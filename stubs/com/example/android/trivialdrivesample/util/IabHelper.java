/*
 * STAND-IN for the in-app billing helper (com.example.android.trivialdrivesample.util.IabHelper).
 * Not the real library, and no store stands behind it: it ALWAYS answers unpaid. Setup reports
 * billing unavailable, an inventory query reports the same with an empty Inventory (no
 * purchases), and it starts no purchase, so it has no purchase result to handle.
 */
package com.example.android.trivialdrivesample.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final String TAG = "IabHelperStandIn";

	private final Context context;
	private boolean debugLogging;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/** The key is kept by no one and checked against nothing: no purchase can be verified. */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		IabResult result = unavailable();
		if (debugLogging)
			Log.d(TAG, "startSetup: " + result);
		if (listener != null)
			listener.onIabSetupFinished(result);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		IabResult result = unavailable();
		if (debugLogging)
			Log.d(TAG, "queryInventory: " + result);
		if (listener != null)
			listener.onQueryInventoryFinished(result, new Inventory());
	}

	/** No purchase was started here, so no result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private IabResult unavailable() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable (stand-in)");
	}
}
