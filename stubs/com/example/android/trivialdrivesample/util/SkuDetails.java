/*
 * STAND-IN for the in-app billing helper's product details (com.example.android.trivialdrivesample.util.SkuDetails).
 * Not the real library: a product's type, id and title. The stand-in Inventory hands out none.
 */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {

	private final String type;
	private final String sku;
	private final String title;

	SkuDetails(String type, String sku, String title) {
		this.type = type;
		this.sku = sku;
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}
}
