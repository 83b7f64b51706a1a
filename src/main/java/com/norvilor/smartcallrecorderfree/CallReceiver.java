/*
 * Forwards every broadcast it receives unchanged, with action and extras, by copying the intent
 * and pointing it at CallRecordService, where all call logic runs.
 */
package com.norvilor.smartcallrecorderfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each phone-state and outgoing-call broadcast to CallRecordService, which lives through the
 * call.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, CallRecordService.class));
	}
}
