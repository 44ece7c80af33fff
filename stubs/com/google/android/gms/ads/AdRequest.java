/*
 * STAND-IN for AdMob's ad request (com.google.android.gms.ads.AdRequest).
 * Not the real library: an empty request that AdView's stand-in ignores.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
