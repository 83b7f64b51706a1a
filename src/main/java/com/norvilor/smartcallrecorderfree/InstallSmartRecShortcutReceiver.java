/*
 * Receives broadcasts, but its onReceive is empty, so every delivered intent is ignored.
 */
package com.norvilor.smartcallrecorderfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallSmartRecShortcutReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
