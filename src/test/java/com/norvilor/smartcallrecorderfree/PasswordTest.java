/*
 * Tests password setup and the lock. A settings row opens ManagePassword with a setPass or
 * changePass extra, and a save that passes its checks stores prefPass and finishes the screen.
 * With prefLockApp checked, the recordings list keeps its content hidden and its adapter unset
 * until the stored password is entered.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.classOf;
import static com.norvilor.smartcallrecorderfree.TestSupport.clickPreference;
import static com.norvilor.smartcallrecorderfree.TestSupport.nextActivity;
import static com.norvilor.smartcallrecorderfree.TestSupport.prefs;
import static com.norvilor.smartcallrecorderfree.TestSupport.recording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * The screen is returned so callers can read the outcome: isFinishing is true when the save
	 * was accepted and false when it was refused.
	 */
	private static ManagePassword enter(Intent intent, String current, String pass, String again) {
		ManagePassword screen = Robolectric.buildActivity(ManagePassword.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.current_pass)).setText(current);
		((EditText) screen.findViewById(R.id.new_pass)).setText(pass);
		((EditText) screen.findViewById(R.id.confirm_pass)).setText(again);
		screen.findViewById(R.id.save).performClick();
		return screen;
	}

	private static void unlock(CallRecordingsActivity list, String password) {
		list.password.setText(password);
		list.findViewById(R.id.unlock).performClick();
	}

	@Test
	public void aPasswordSetFromSettingsLocksTheList() throws Exception {
		CallRecorderPreference settings = Robolectric.buildActivity(CallRecorderPreference.class).setup().get();
		clickPreference(settings, "prefEditPass");
		Intent setPass = nextActivity();
		assertEquals(ManagePassword.class.getName(), classOf(setPass));
		// With no password yet, the row asks to set one.
		assertTrue(setPass.hasExtra("setPass"));
		assertTrue(enter(setPass, "", "1234", "1234").isFinishing());

		settings = Robolectric.buildActivity(CallRecorderPreference.class).setup().get();
		// Once a password exists, the row's title changes and it sends changePass instead.
		assertEquals("Change password", settings.findPreference("prefEditPass").getTitle());
		clickPreference(settings, "prefEditPass");
		assertTrue(nextActivity().hasExtra("changePass"));
		// The lock can be checked now because a password exists. Without one it is refused (see
		// SettingsTest).
		clickPreference(settings, "prefLockApp");
		assertTrue(((CheckBoxPreference) settings.findPreference("prefLockApp")).isChecked());

		recording("a.3gp", 4096);
		CallRecordingsActivity list = Robolectric.buildActivity(CallRecordingsActivity.class).setup().get();
		// The list content stays hidden until the lock is opened.
		assertEquals(View.GONE, list.content.getVisibility());
		unlock(list, "");
		unlock(list, "4321");
		assertEquals(View.GONE, list.content.getVisibility());
		// Neither an empty nor a wrong password fills the list.
		assertNull(list.list.getAdapter());
		unlock(list, "1234");
		assertEquals(View.VISIBLE, list.content.getVisibility());
		// The right password shows the content with the one seeded recording.
		assertEquals(1, list.list.getAdapter().getCount());
	}

	@Test
	public void anEmptyOrMismatchedPasswordOrAWrongCurrentOneIsRefused() {
		// Only the extra's key is given, with an empty value.
		Intent setPass = new Intent().putExtra("setPass", "");
		assertFalse(enter(setPass, "", "", "").isFinishing());
		assertFalse(enter(setPass, "", "1234", "1243").isFinishing());
		// Neither refused attempt marked a password as set.
		assertFalse(prefs().getBoolean("prefSetPass", false));

		enter(setPass, "", "1234", "1234");
		Intent changePass = new Intent().putExtra("changePass", "");
		// A wrong current password is refused even when the new pair matches, and the stored
		// password stays "1234".
		assertFalse(enter(changePass, "9999", "5678", "5678").isFinishing());
		assertEquals("1234", prefs().getString("prefPass", null));
		assertTrue(enter(changePass, "1234", "5678", "5678").isFinishing());
		assertEquals("5678", prefs().getString("prefPass", null));
	}
}
