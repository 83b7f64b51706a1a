/*
 * Helpers for the Robolectric tests: the application and its default preferences, fake recordings
 * in the default recording folder, and clicks and waits. Each helper that acts idles the main
 * looper afterwards, so the work it posted has run before the test checks anything.
 */
package com.norvilor.smartcallrecorderfree;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

/** What the tests share: the app's folders, recordings, and the host's part in clicks and waits. */
final class TestSupport {

	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** The default recording folder on API 19 and above. */
	static File recordingDir() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/CallRecordings");
	}

	static File recording(String name, int size) throws IOException {
		File file = new File(recordingDir(), name);
		// The result of mkdirs is ignored, so a folder that can't be made shows up as an
		// IOException from Files.write.
		file.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		// The size is the seed, so files of equal size get equal bytes; for example, two 1024-byte
		// recordings are identical.
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Runs the main looper until the condition holds, for work that other threads finish. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The loop runs at most 500 rounds, each idling the looper and sleeping 20 ms, so it waits
		// about 10 seconds in all before the final check.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// The condition is called once more here instead of reusing its last result, so it must
		// give the same answer on repeated calls.
		assertTrue(condition.call());
	}

	static Intent nextActivity() {
		// Idling first lets any startActivity calls posted to the main looper run. Each call takes
		// one intent off the queue, and null means none is left.
		ShadowLooper.idleMainLooper();
		return shadowOf(app()).getNextStartedActivity();
	}

	static String classOf(Intent intent) {
		// An implicit intent has no component, so this throws NullPointerException.
		return intent.getComponent().getClassName();
	}

	static void clickPreference(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no preference " + key);
	}

	/** Taps the row of the list that shows this text and answers taps. */
	static void tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A row counts only if it is itself a TextView with exactly this text and has a click
			// listener, which skips, for example, a heading with the same text.
			if (row instanceof TextView && text.equals(((TextView) row).getText().toString()) && row.hasOnClickListeners()) {
				row.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no row " + text);
	}
}
