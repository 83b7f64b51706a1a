/*
 * Stand-in for Google Mobile Ads' listener, which is not served here. The stand-in ads never call
 * it: the app's listeners load again on failure, and a call would loop.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
