/*
 * Tests the launcher screen, CallRecordingsActivity. It lists the recordings in the folder with
 * size captions, leaves out dot files, passes the checked rows to the player as a playlist along
 * with the folder path, and opens settings from its button.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.classOf;
import static com.norvilor.smartcallrecorderfree.TestSupport.nextActivity;
import static com.norvilor.smartcallrecorderfree.TestSupport.recording;
import static com.norvilor.smartcallrecorderfree.TestSupport.recordingDir;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingsScreenTest {

	private static String caption(ListView list, int position) {
		// A fresh row view is built through the adapter with no view to reuse, so the caption read
		// is the one the adapter sets for that position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.itemCaption)).getText().toString();
	}

	private static void check(ListView list, int position) {
		// Clicking a row checks it. Clicking rows 0 and 2 selects a.3gp and c.amr.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void theLauncherListsTheRecordingsWithSizesAndPlaysTheCheckedOnes() throws Exception {
		recording("a.3gp", 512000);
		recording("b.mp4", 2500000);
		recording("c.amr", 100);
		recording(".nomedia", 0);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(TestSupport.app(), CallRecordingsActivity.class);
		CallRecordingsActivity screen = Robolectric.buildActivity(CallRecordingsActivity.class, launch).setup().get();
		ListView list = screen.list;
		// Three, because .nomedia is not listed.
		assertEquals(3, list.getAdapter().getCount());
		// The expected captions fit 512000 / 1024 = 500.00 kb, 2500000 / 1000000 = 2.50 mb and 100
		// / 1024 ≈ 0.098, shown as 0.10 kb.
		assertEquals("Size: 500.00kb", caption(list, 0));
		assertEquals("Size: 2.50mb", caption(list, 1));
		assertEquals("Size: 0.10kb", caption(list, 2));

		check(list, 0);
		check(list, 2);
		screen.findViewById(R.id.play).performClick();
		Intent player = nextActivity();
		assertEquals(CallRecordingsPlayer.class.getName(), classOf(player));
		// The playlist keeps list order and holds only the checked names.
		assertEquals(Arrays.asList("a.3gp", "c.amr"), player.getStringArrayListExtra("playlist"));
		assertEquals(recordingDir().getPath(), player.getStringExtra("recordingPath"));

		screen.findViewById(R.id.settings).performClick();
		assertEquals(CallRecorderPreference.class.getName(), classOf(nextActivity()));
	}
}
