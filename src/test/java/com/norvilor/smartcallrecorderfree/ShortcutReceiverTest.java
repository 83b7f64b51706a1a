/*
 * Sends the launcher's install-shortcut broadcast and checks that InstallSmartRecShortcutReceiver
 * is registered for it and that receiving it starts no activity and no service.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.app;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShortcutReceiverTest {

	@Test
	public void theShortcutBroadcastIsAcceptedAndDoesNothing() {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		assertTrue(shadowOf(app()).getReceiversForIntent(shortcut).get(0) instanceof InstallSmartRecShortcutReceiver);
		app().sendBroadcast(shortcut);
		// Delivery runs on the main looper, so idling it first means the two null checks come
		// after the receiver has done its work.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
