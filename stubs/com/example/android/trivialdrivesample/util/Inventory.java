/*
 * STAND-IN for the in-app billing helper's inventory (com.example.android.trivialdrivesample.util.Inventory).
 * Not the real library: always empty. It knows no product and holds no purchase.
 */
package com.example.android.trivialdrivesample.util;

public class Inventory {

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
