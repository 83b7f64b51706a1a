/*
 * Tests the preference screen CallRecorderPreference. It covers the defaults, the rule that shake
 * recording and the call directions exclude each other, hiding recordings from players with a
 * .nomedia file and from file managers by moving them to a hidden folder and back, and how a
 * failed move is reported. It also covers the lock needing a password, the rows that open other
 * screens, the shake test and the directory chooser. The back key changes the default Locale, so
 * each test saves the locale and restores it afterwards.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.app;
import static com.norvilor.smartcallrecorderfree.TestSupport.classOf;
import static com.norvilor.smartcallrecorderfree.TestSupport.clickPreference;
import static com.norvilor.smartcallrecorderfree.TestSupport.nextActivity;
import static com.norvilor.smartcallrecorderfree.TestSupport.prefs;
import static com.norvilor.smartcallrecorderfree.TestSupport.recording;
import static com.norvilor.smartcallrecorderfree.TestSupport.recordingDir;
import static com.norvilor.smartcallrecorderfree.TestSupport.tapRow;
import static com.norvilor.smartcallrecorderfree.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit builds a new instance for each test, so this holds the locale as it was before that
	 * test.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static CallRecorderPreference open() {
		return Robolectric.buildActivity(CallRecorderPreference.class).setup().get();
	}

	private static boolean checked(CallRecorderPreference settings, String key) {
		// This reads the checkbox itself, so tests can check both the screen and the stored
		// preference.
		return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
	}

	@Test
	public void settingsHoldEveryPreferenceWithTheCodesDefaults() {
		CallRecorderPreference settings = open();
		for (String key : new String[]{"prefShakeRecord", "prefRecordOutgoing", "prefRecordIncoming", "prefLockApp",
				"prefHideFromPlayers", "prefHideFromManagers", "prefInsertIntoMediaStore", "prefSpeaker"}) {
			assertFalse(key, checked(settings, key));
		}
		for (String key : new String[]{"prefKeepScreenOn", "prefNotifyUser", "prefVibrate", "prefVolume"}) {
			assertTrue(key, checked(settings, key));
		}
		assertTrue(settings.findPreference("prefShakeTest") instanceof EditTextPreference);
		// List preferences store their choice as a string, so the defaults are compared as "0",
		// "2" and "en".
		assertEquals("0", ((ListPreference) settings.findPreference("prefFileType")).getValue());
		assertEquals("0", ((ListPreference) settings.findPreference("prefAudioSource")).getValue());
		assertEquals("2", ((ListPreference) settings.findPreference("prefAudioQuality")).getValue());
		assertEquals("en", ((ListPreference) settings.findPreference("prefLanguage")).getValue());
	}

	@Test
	public void shakeRecordingAndCallDirectionsExcludeEachOther() {
		CallRecorderPreference settings = open();
		clickPreference(settings, "prefRecordIncoming");
		clickPreference(settings, "prefRecordOutgoing");
		// Turning shake recording on clears both call directions, on screen and in storage.
		clickPreference(settings, "prefShakeRecord");
		assertTrue(prefs().getBoolean("prefShakeRecord", false));
		assertFalse(prefs().getBoolean("prefRecordIncoming", true) || checked(settings, "prefRecordIncoming"));
		assertFalse(prefs().getBoolean("prefRecordOutgoing", true) || checked(settings, "prefRecordOutgoing"));
		// Turning a direction back on clears shake recording.
		clickPreference(settings, "prefRecordIncoming");
		assertFalse(prefs().getBoolean("prefShakeRecord", true) || checked(settings, "prefShakeRecord"));
	}

	@Test
	public void hidingMarksTheFolderForPlayersAndMovesRecordingsAwayFromManagersAndBack() throws Exception {
		recording("a.3gp", 4096);
		CallRecorderPreference settings = open();
		final File noMedia = new File(recordingDir(), ".nomedia");
		// Each click toggles a .nomedia file in the recording folder.
		clickPreference(settings, "prefHideFromPlayers");
		assertTrue(noMedia.exists());
		clickPreference(settings, "prefHideFromPlayers");
		assertFalse(noMedia.exists());

		// The hidden folder is ".mc" under the app's own data folder on external storage.
		final File hidden = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/.mc");
		clickPreference(settings, "prefHideFromManagers");
		// The move runs off the main thread, so the test waits until the file is in one place
		// only.
		waitFor(() -> new File(hidden, "a.3gp").exists() && !new File(recordingDir(), "a.3gp").exists());
		// The hidden path is stored with a trailing slash. Moving back stores the recording folder
		// without one.
		assertEquals(hidden.getPath() + "/", prefs().getString("prefChosenDir", null));
		clickPreference(settings, "prefHideFromManagers");
		waitFor(() -> new File(recordingDir(), "a.3gp").exists() && !new File(hidden, "a.3gp").exists());
		assertEquals(recordingDir().getPath(), prefs().getString("prefChosenDir", null));
	}

	@Test
	public void aMoveThatCannotBeCopiedKeepsTheRecordingsAndSaysSo() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File calls = new File(storage, "Calls");
		assertTrue(calls.mkdirs() && new File(calls, "a.3gp").createNewFile());
		File appFolder = new File(storage, "Android/data/" + app().getPackageName());
		assertTrue(appFolder.getParentFile().mkdirs() && appFolder.createNewFile()); // a file where the hidden folder's parent should be
		// The visible folder is set to Calls so the move starts from there.
		prefs().edit().putString("prefChosenDir", calls.getPath()).commit();
		clickPreference(open(), "prefHideFromManagers");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Could not move the recordings", ShadowToast.getTextOfLatestToast());
		// The failed move leaves the recording where it was.
		assertTrue(new File(calls, "a.3gp").exists());

		File hidden = new File(appFolder, ".mc");
		// Now the hidden folder exists and holds b.3gp. The next click moves back toward the
		// recording folder, where a file is in the way.
		assertTrue(appFolder.delete() && hidden.mkdirs() && new File(hidden, "b.3gp").createNewFile());
		assertTrue(recordingDir().createNewFile()); // and one where the visible folder should be
		clickPreference(open(), "prefHideFromManagers");
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Could not move the recordings", ShadowToast.getTextOfLatestToast());
		// The toast count of two shows the second failure was reported once, and the hidden
		// recording stays.
		assertTrue(new File(hidden, "b.3gp").exists());
	}

	@Test
	public void theLockIsRefusedWithoutAPassword() {
		CallRecorderPreference settings = open();
		clickPreference(settings, "prefLockApp");
		// The checkbox springs back, and a toast explains why.
		assertFalse(checked(settings, "prefLockApp"));
		assertEquals("Set a password first", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCloudRowOpensTheCloudChooser() {
		// tapRow finds the row by its title text.
		tapRow(open().getListView(), "Cloud");
		assertEquals(CloudChooser.class.getName(), classOf(nextActivity()));
	}

	@Test
	public void theBackKeyAppliesTheLanguageAndReturnsToTheList() {
		// The language is committed before the screen opens, so the back key applies "fr".
		prefs().edit().putString("prefLanguage", "fr").commit();
		CallRecorderPreference settings = open();
		// The back key is sent straight to onKeyDown, which applies the language, opens the list
		// and finishes.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals(CallRecordingsActivity.class.getName(), classOf(nextActivity()));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theContactsNoticeAndFeedbackMailTheSupportAddress() {
		CallRecorderPreference settings = open();
		tapRow(settings.getListView(), "Contacts to record");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The notice's positive button starts a chooser, and the mail intent is wrapped in its
		// EXTRA_INTENT.
		Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		tapRow(settings.getListView(), "Send feedback");
		Intent feedback = nextActivity();
		assertEquals(FeedbackChooser.class.getName(), classOf(feedback));
		FeedbackChooser chooser = Robolectric.buildActivity(FeedbackChooser.class, feedback).setup().get();
		chooser.findViewById(R.id.email).performClick();
		mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The feedback chooser closes after handing off the mail.
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void theShakeTestTellsEachShakeByTheShakeRule() {
		clickPreference(open(), "prefShakeTest");
		Intent intent = nextActivity();
		assertEquals(ShakeSensitivityTest.class.getName(), classOf(intent));
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the test screen is built, so it exists when the screen
		// registers for sensor events.
		shadowOf(sensors).addSensor(accelerometer);
		ShakeSensitivityTest test = Robolectric.buildActivity(ShakeSensitivityTest.class, intent).setup().get();

		// One reading at rest, then three with a strong sideways part. All of them fall within one
		// gap, so they are counted as a single shake.
		float[][] readings = {{0f, 0f, 9.8f}, {20f, 0f, 9.8f}, {30f, 0f, 9.8f}, {30f, 0f, 9.8f}};
		for (float[] values : readings) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
		}
		assertEquals("Shake felt (1)", test.text.getText().toString());
		// Advancing the main looper clock by SHAKE_GAP_MS lets the next strong reading count as a
		// new shake.
		ShadowLooper.idleMainLooper(ShakeDetector.SHAKE_GAP_MS, TimeUnit.MILLISECONDS);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(readings[2]).build());
		assertEquals("Shake felt (2)", test.text.getText().toString());
	}

	@Test
	public void theDirectoryChooserHandsOverANewFolder() {
		CallRecorderPreference settings = open();
		settings.dirChooser.performClick();
		// The neutral button asks for a new folder name. Idling lets the posted dialog appear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Calls");
		// Accepting the name reopens the chooser on the new Calls folder under external storage,
		// which shows in its title.
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		File calls = new File(Environment.getExternalStorageDirectory(), "Calls");
		assertEquals(calls.getPath(), shadowOf(chooser).getTitle().toString());
		// Choosing it creates the folder, stores its path and shows it on the settings screen.
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(calls.isDirectory());
		assertEquals(calls.getPath(), prefs().getString("prefChosenDir", null));
		assertEquals(calls.getPath(), settings.currentDirectory.getText().toString());
	}
}
