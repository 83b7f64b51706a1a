/*
 * Stand-in for Google Play services' pending result, which is not served here. The stand-in Drive
 * has its result at hand; the callback gets it on the main thread, as Play services hands results,
 * and only after an AsyncTask that asks has handed its own result to the main thread, as Play
 * services' answers come back later from another process.
 */
package com.google.android.gms.common.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		// AsyncTask's serial executor starts this after the task in progress has posted its result.
		AsyncTask.execute(new Runnable() {
			public void run() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.onResult(result);
					}
				});
			}
		});
	}
}
