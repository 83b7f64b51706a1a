/*
 * Tests CallRecordingsPlayer: opening it from the notification shown after a recording, playing a
 * playlist in turn, sending the playlist through CloudChooser to either upload screen, and falling
 * back to the list when the intent names nothing. ShadowMediaPlayer plays only data sources it
 * knows about, so playable creates each file and registers media info for its path before any
 * player opens it. assertPlays checks the player's data source, its STARTED state and the
 * now-playing label together.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.app;
import static com.norvilor.smartcallrecorderfree.TestSupport.classOf;
import static com.norvilor.smartcallrecorderfree.TestSupport.nextActivity;
import static com.norvilor.smartcallrecorderfree.TestSupport.recording;
import static com.norvilor.smartcallrecorderfree.TestSupport.recordingDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private static File playable(String name) throws Exception {
		File file = recording(name, 4096);
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so the player
		// reaches STARTED as soon as the screen is set up.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file;
	}

	private static void assertPlays(CallRecordingsPlayer player, File file) {
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
		// The label shows the bare file name, not the path.
		assertEquals(file.getName(), ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
	}

	@Test
	public void theSavedNotificationOpensThePlayerOnItsRecording() throws Exception {
		File file = playable("Incoming at 14-12-2026 08-45-PM for 5 secs.3gp");
		CallRecorder recorder = new CallRecorder();
		recorder.storeLoc = recordingDir().getPath();
		// The location and name are set by hand, so the notification points at the prepared file
		// without a real call being recorded.
		recorder.finalFileName = file.getName();
		recorder.showNotification("Incoming", app(), false, "");
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only one notification is posted in this test, so the first is the saved-recording one.
		Notification saved = shadowOf(notifications).getAllNotifications().get(0);

		// Building the player from the intent inside the notification's PendingIntent shows that
		// the notification alone carries enough to find the file.
		Intent opens = shadowOf(saved.contentIntent).getSavedIntent();
		assertPlays(Robolectric.buildActivity(CallRecordingsPlayer.class, opens).setup().get(), file);
	}

	@Test
	public void aPlaylistPlaysInTurnAndGoesToEitherCloudWithItsExtras() throws Exception {
		File first = playable("a.3gp");
		File second = playable("b.3gp");
		Intent intent = new Intent().putStringArrayListExtra("playlist", new ArrayList<String>(Arrays.asList("a.3gp", "b.3gp")))
				.putExtra("recordingPath", recordingDir().getPath());
		CallRecordingsPlayer player = Robolectric.buildActivity(CallRecordingsPlayer.class, intent).setup().get();
		assertPlays(player, first);
		// Completing the first track moves playback to the second.
		shadowOf(player.player).invokeCompletionListener();
		assertPlays(player, second);

		player.findViewById(R.id.cloud).performClick();
		Intent chooser = nextActivity();
		assertEquals(CloudChooser.class.getName(), classOf(chooser));
		// A second chooser is built from the same intent because the first has already handed off
		// to the Drive screen.
		Robolectric.buildActivity(CloudChooser.class, chooser).setup().get().findViewById(R.id.drive).performClick();
		Intent drive = nextActivity();
		assertEquals(GDriveUploader.class.getName(), classOf(drive));
		assertEquals(Arrays.asList("a.3gp", "b.3gp"), drive.getStringArrayListExtra("playlist"));
		Robolectric.buildActivity(CloudChooser.class, chooser).setup().get().findViewById(R.id.dropBox).performClick();
		Intent dropbox = nextActivity();
		assertEquals(UploadOneRecording.class.getName(), classOf(dropbox));
		assertEquals(Arrays.asList("a.3gp", "b.3gp"), dropbox.getStringArrayListExtra("playlist"));
		// The folder path is checked on the Dropbox intent only. Both intents are checked for the
		// playlist.
		assertEquals(recordingDir().getPath(), dropbox.getStringExtra("recordingPath"));
	}

	@Test
	public void withNothingToPlayItOpensTheListAndCloses() {
		// An intent with neither a file nor a playlist sends the user to the list and closes the
		// player.
		CallRecordingsPlayer player = Robolectric.buildActivity(CallRecordingsPlayer.class, new Intent()).setup().get();
		assertEquals(CallRecordingsActivity.class.getName(), classOf(nextActivity()));
		assertTrue(player.isFinishing());
	}
}
