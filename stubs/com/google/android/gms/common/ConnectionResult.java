/*
 * Stand-in for Google Play services' connection result, which is not served here. The stand-in
 * client never fails to connect, so no result is ever made by it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** No sign-in screen exists here to resolve a failure with. */
	public boolean hasResolution() {
		return false;
	}

	/**
	 * This always throws here; in Play services it starts the resolution, if there is one.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
