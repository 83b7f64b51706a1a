/*
 * Tests the Dropbox path. DropboxActivity stores a token when the link is accepted, CloudChooser
 * forwards a playlist or a single file to UploadOneRecording, and that screen uploads and then
 * finishes. Before each test, system properties select LocalHttpRequestor and a temporary root, so
 * uploaded files can be read back from disk. Without a token, both the upload screen and the
 * chooser send the user to DropboxActivity, which also holds the auto-save and Wi-Fi switches.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.classOf;
import static com.norvilor.smartcallrecorderfree.TestSupport.nextActivity;
import static com.norvilor.smartcallrecorderfree.TestSupport.prefs;
import static com.norvilor.smartcallrecorderfree.TestSupport.recording;
import static com.norvilor.smartcallrecorderfree.TestSupport.recordingDir;
import static com.norvilor.smartcallrecorderfree.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import localdropbox.LocalHttpRequestor;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	@Before
	public void pointTheClientAtTheLocalServer() {
		// These are set in @Before, so they are in place before any screen in the test body is
		// built.
		System.setProperty("dropbox.httpRequestor", LocalHttpRequestor.class.getName());
		System.setProperty("dropbox.localRoot", dropbox.getRoot().getPath());
	}

	private static Intent throughCloudChooser(Intent intent) {
		Robolectric.buildActivity(CloudChooser.class, intent).setup().get().findViewById(R.id.dropBox).performClick();
		// The forwarded intent is returned unbuilt, so callers can either check its target class
		// or build UploadOneRecording from it.
		return nextActivity();
	}

	private void assertUploaded(File recording) throws Exception {
		// Uploads are expected at the root of the temporary folder, under the recording's own file
		// name.
		File stored = new File(dropbox.getRoot(), recording.getName());
		assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void withATokenLinkedTheRecordingsInHandLandInDropbox() throws Exception {
		DropboxActivity link = Robolectric.buildActivity(DropboxActivity.class).setup().get();
		link.findViewById(R.id.link).performClick();
		// The first click, with an empty token field, must not save a token.
		assertNull(prefs().getString("prefDropboxToken", null));
		link.token.setText("sl.token");
		link.findViewById(R.id.link).performClick();
		// Once a token is entered, the link is accepted and the screen closes.
		assertTrue(link.isFinishing());

		File a = recording("a.3gp", 3000);
		File b = recording("b.3gp", 5000);
		// c is left out of the playlist so that a full-folder upload would be caught. It is
		// uploaded on its own later.
		File c = recording("c.3gp", 7000);
		Intent upload = throughCloudChooser(new Intent().putStringArrayListExtra("playlist",
				new ArrayList<String>(Arrays.asList("a.3gp", "b.3gp"))).putExtra("recordingPath", recordingDir().getPath()));
		final UploadOneRecording uploader = Robolectric.buildActivity(UploadOneRecording.class, upload).setup().get();
		// The upload is asynchronous. The screen finishing marks that it is done.
		waitFor(uploader::isFinishing);
		assertEquals("Recordings uploaded", ShadowToast.getTextOfLatestToast());
		String[] names = dropbox.getRoot().list();
		// Sorted because directory listing order is not defined.
		Arrays.sort(names);
		assertArrayEquals(new String[]{"a.3gp", "b.3gp"}, names);
		assertUploaded(a);
		assertUploaded(b);

		// The single-file form passes filePath and file instead of a playlist.
		upload = throughCloudChooser(new Intent().putExtra("filePath", c.getPath()).putExtra("file", c.getName()));
		final UploadOneRecording single = Robolectric.buildActivity(UploadOneRecording.class, upload).setup().get();
		waitFor(single::isFinishing);
		assertUploaded(c);
	}

	@Test
	public void withoutALinkedAccountDropboxActivityOpensAndHoldsTheSwitches() {
		Intent upload = throughCloudChooser(new Intent().putExtra("filePath", "/x/a.3gp").putExtra("file", "a.3gp"));
		// No token is saved in this test, so the upload screen hands off to the link screen
		// instead of uploading.
		Robolectric.buildActivity(UploadOneRecording.class, upload).setup();
		assertEquals(DropboxActivity.class.getName(), classOf(nextActivity()));
		// The chooser with no extras also leads to the link screen when no account is linked.
		assertEquals(DropboxActivity.class.getName(), classOf(throughCloudChooser(new Intent())));

		DropboxActivity settings = Robolectric.buildActivity(DropboxActivity.class).setup().get();
		settings.autoSave.performClick();
		settings.wifi.performClick();
		// Dropbox uses prefAutoSaveCloud and prefWifiOnly, separate from the Drive switches.
		assertTrue(prefs().getBoolean("prefAutoSaveCloud", false) && prefs().getBoolean("prefWifiOnly", false));
	}
}
