/*
 * STAND-IN for the Play Store in-app billing service interface (com.android.vending.billing.IInAppBillingService).
 * Not the real library, and no store stands behind it: it ALWAYS answers unpaid. Nothing is
 * owned, a purchase gets no buy intent (billing unavailable), and nothing can be consumed.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	int RESULT_OK = 0;
	int RESULT_BILLING_UNAVAILABLE = 3;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/** Whatever binder the app got, it is answered by the unpaid stand-in. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			return new Unpaid(binder);
		}
	}

	class Unpaid implements IInAppBillingService {

		private final IBinder binder;

		Unpaid(IBinder binder) {
			this.binder = binder;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}
	}
}
