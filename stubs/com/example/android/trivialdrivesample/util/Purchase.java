/*
 * STAND-IN for the in-app billing helper's purchase (com.example.android.trivialdrivesample.util.Purchase).
 * Not the real library. The stand-in Inventory holds no purchase, so none is ever made.
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {

	private final int purchaseState;

	Purchase(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
