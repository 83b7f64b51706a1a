/*
 * Robolectric tests that follow an upload from CloudChooser into GDriveUploader and then read back
 * what lands under a "drive" folder inside the app's files directory. Each test seeds recordings
 * with TestSupport.recording and opens the uploader through the chooser, so the extras must
 * survive that hop. It then clicks submit and polls with waitFor, because the stored files and
 * toasts appear only after the work off the main thread is done. Results are judged by file names
 * and bytes, by the ".name.mime" file beside each upload, by the prefFolderId preference and by
 * the exact toast count.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.app;
import static com.norvilor.smartcallrecorderfree.TestSupport.nextActivity;
import static com.norvilor.smartcallrecorderfree.TestSupport.prefs;
import static com.norvilor.smartcallrecorderfree.TestSupport.recording;
import static com.norvilor.smartcallrecorderfree.TestSupport.recordingDir;
import static com.norvilor.smartcallrecorderfree.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

	/**
	 * Every upload and backup in these tests is read back from a path resolved here, such as
	 * "drive/Smart Call Recorder".
	 */
	private static File drive(String path) {
		return new File(app().getFilesDir(), path);
	}

	/** The recordings, without the MIME type files kept beside them. */
	private static String[] namesIn(File folder) {
		// Sorting makes the array comparisons independent of listing order. Callers test
		// isDirectory first inside waitFor, because File.list returns null for a path that is not
		// a directory.
		return Arrays.stream(folder.list()).filter(name -> !name.startsWith(".")).sorted().toArray(String[]::new);
	}

	private static GDriveUploader openFromCloudChooser(Intent intent) {
		// The chooser does not start the uploader itself. The intent it would start is taken with
		// nextActivity, and the uploader is built from it, so a lost extra shows up as a wrong
		// upload.
		Robolectric.buildActivity(CloudChooser.class, intent).setup().get().findViewById(R.id.drive).performClick();
		return Robolectric.buildActivity(GDriveUploader.class, nextActivity()).setup().get();
	}

	/** "Recordings uploaded" shows once per upload, after its last file is stored. */
	private static void assertUploadedShown(int times) throws Exception {
		// Waiting for at least the count and then asserting it exactly means one toast too many
		// also fails.
		waitFor(() -> ShadowToast.shownToastCount() >= times);
		assertEquals(times, ShadowToast.shownToastCount());
		assertEquals("Recordings uploaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void driveUploadsExactlyTheRecordingsInHand() throws Exception {
		File a = recording("a.3gp", 3000);
		File b = recording("b.3gp", 5000);
		// This recording exists but is not in the playlist, so finding it in the folder would mean
		// everything was uploaded rather than only the selection.
		recording("c.3gp", 7000);
		GDriveUploader uploader = openFromCloudChooser(new Intent().putStringArrayListExtra("playlist",
				new ArrayList<String>(Arrays.asList("a.3gp", "b.3gp"))).putExtra("recordingPath", recordingDir().getPath()));
		// The label counts the playlist: two names give "Upload 2 selected recordings".
		assertEquals("Upload 2 selected recordings", uploader.submit.getText().toString());
		uploader.submit.performClick();

		final File folder = drive("drive/Smart Call Recorder");
		// The test also waits for b's mime file, because both names can be present before the
		// second upload has finished.
		waitFor(() -> folder.isDirectory() && namesIn(folder).length == 2 && new File(folder, ".b.3gp.mime").exists());
		assertArrayEquals(new String[]{"a.3gp", "b.3gp"}, namesIn(folder));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(folder, "a.3gp").toPath()));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(folder, "b.3gp").toPath()));
		// The companion file holds only the MIME type as text.
		assertEquals("audio/3gp", new String(Files.readAllBytes(new File(folder, ".a.3gp.mime").toPath())));
		assertUploadedShown(1);
	}

	@Test
	public void withNothingInHandDriveUploadsAllAndBackupMakesADatedFolderOfAll() throws Exception {
		recording("a.3gp", 3000);
		recording("b.3gp", 5000);
		// A dot file in the recording folder must not be uploaded when nothing is selected, so the
		// folder still ends up with two names.
		recording(".nomedia", 0);
		final GDriveUploader uploader = openFromCloudChooser(new Intent());
		// These two switches write prefAutoSaveCloudDrive and prefWifiOnlyDrive, not the Dropbox
		// keys.
		uploader.autoSave.performClick();
		uploader.wifi.performClick();
		assertTrue(prefs().getBoolean("prefAutoSaveCloudDrive", false) && prefs().getBoolean("prefWifiOnlyDrive", false));

		uploader.submit.performClick();
		final File folder = drive("drive/Smart Call Recorder");
		waitFor(() -> folder.isDirectory() && namesIn(folder).length == 2 && new File(folder, ".b.3gp.mime").exists());
		assertUploadedShown(1);

		// a backup from a fresh screen; on the same screen writtenAllFiles stays set from the upload
		Robolectric.buildActivity(GDriveUploader.class).setup().get().findViewById(R.id.backup).performClick();
		// The backup button asks first. The positive button starts the copy.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final File root = drive("drive");
		// The root then holds the upload folder and the dated backup folder, two entries in all.
		waitFor(() -> root.list().length == 2);
		final File backup = Arrays.stream(root.listFiles()).filter(f -> f.getName().startsWith("Smart Call Recorder Backup ")).findFirst().get();
		waitFor(() -> namesIn(backup).length == 2 && new File(backup, ".b.3gp.mime").exists());
		assertArrayEquals(new String[]{"a.3gp", "b.3gp"}, namesIn(backup));
		// After the backup, the saved folder id names the backup folder, prefixed with
		// "DriveId:/".
		assertEquals("DriveId:/" + backup.getName(), prefs().getString("prefFolderId", null));
		// The backup raises the second "Recordings uploaded" toast.
		assertUploadedShown(2);
	}

	@Test
	public void aRecordingThatCannotBeReadIsReportedAndNotUploadedEmpty() throws Exception {
		recording("a.3gp", 3000);
		GDriveUploader uploader = openFromCloudChooser(new Intent().putStringArrayListExtra("playlist",
				new ArrayList<String>(Arrays.asList("a.3gp", "gone.3gp"))));
		uploader.submit.performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Could not upload the recordings", ShadowToast.getTextOfLatestToast());
		// The readable recording is still stored, and the missing one leaves no empty file behind.
		assertArrayEquals(new String[]{"a.3gp"}, namesIn(drive("drive/Smart Call Recorder")));
	}

	@Test
	public void uploadingAllFromAFolderThatCannotBeListedUploadsNothing() throws Exception {
		recordingDir().getParentFile().mkdirs();
		// With a plain file at the folder's path, the recordings cannot be listed.
		assertTrue(recordingDir().createNewFile()); // a file where the recording folder should be
		openFromCloudChooser(new Intent()).submit.performClick();
		// A saved folder id shows that the folder step has run, but the listing answer may still
		// be pending.
		waitFor(() -> prefs().contains("prefFolderId"));
		// the new contents' answer is posted once the tasks queued before this one have run
		FutureTask<Void> queued = new FutureTask<Void>(() -> null);
		// The serial executor runs tasks in order, so this empty task finishes only after those
		// queued before it. idleMainLooper then delivers whatever they posted to the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get();
		ShadowLooper.idleMainLooper();
		assertEquals(0, namesIn(drive("drive/Smart Call Recorder")).length);
	}
}
