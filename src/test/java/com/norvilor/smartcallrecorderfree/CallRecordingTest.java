/*
 * Robolectric tests that drive the whole call flow through real broadcasts. The receiver starts
 * CallRecordService, and the test runs each start command on one service instance. It then
 * inspects the recorder, the saved file, the notification and the auto-save services. Recording
 * bytes are written by hand, and start times are moved back to fake call lengths. One test swaps
 * in a MediaRecorder shadow whose stop fails on an empty file.
 */
package com.norvilor.smartcallrecorderfree;

import static com.norvilor.smartcallrecorderfree.TestSupport.app;
import static com.norvilor.smartcallrecorderfree.TestSupport.classOf;
import static com.norvilor.smartcallrecorderfree.TestSupport.prefs;
import static com.norvilor.smartcallrecorderfree.TestSupport.recordingDir;
import static com.norvilor.smartcallrecorderfree.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;

import localdropbox.LocalHttpRequestor;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();
	/**
	 * Created on the first broadcast and kept for the test, so fields such as direction carry from
	 * one broadcast to the next, as in the single running service.
	 */
	private ServiceController<CallRecordService> service;

	/** The phone's broadcast reaches the manifest's receiver; the test runs the service it starts, as the system would. */
	private CallRecordService broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// Runs the receiver, which queues the start of the service.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(CallRecordService.class.getName(), classOf(started));
		if (service == null) {
			service = Robolectric.buildService(CallRecordService.class, started).create();
		}
		// Delivers the start command and returns the service, so tests can read its recorder.
		return service.withIntent(started).startCommand(0, 1).get();
	}

	private static Intent phone(String state) {
		// Every phone-state intent carries the same caller number; the service reads it only on
		// ringing.
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100");
	}

	private CallRecorder answer() {
		broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
		// recorder is null when the call is not recorded, e.g. incoming recording is off or shake
		// mode is waiting for a shake.
		return broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK)).recorder;
	}

	@Test
	public void anIncomingCallIsRecordedNamedSavedAndAutoSaved() throws Exception {
		prefs().edit().putBoolean("prefRecordIncoming", true).putBoolean("prefAutoSaveCloud", true)
				.putBoolean("prefAutoSaveCloudDrive", true).putString("prefDropboxToken", "token").commit();
		CallRecorder recorder = answer();
		byte[] audio = new byte[4096];
		// A non-zero byte makes the content comparisons show the file was copied, not just sized.
		audio[7] = 42;
		Files.write(recorder.audioFile.toPath(), audio); // the microphone's bytes, as a device writes them
		// 3,725,000 ms = 3725 s = 3600 + 120 + 5, giving 1 hr, 2 min and 5 secs in the name.
		recorder.startTimeInMilli -= 3725000L; // the call lasts 1 h 2 min 5 s
		String start = DateFormat.format("dd-MM-yyyy hh:mm:aa", recorder.startTime).toString().replace(":", "-");
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));

		String name = "Incoming at " + start + " for 1hr,2 min 5 secs.3gp";
		assertArrayEquals(new String[]{name}, recordingDir().list());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification saved = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Incoming call saved", saved.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(new File(recordingDir(), name).getPath(),
				shadowOf(saved.contentIntent).getSavedIntent().getStringExtra("filePath"));

		// the auto-save services that CallRecorder starts, run as the system would
		System.setProperty("dropbox.httpRequestor", LocalHttpRequestor.class.getName());
		// Both properties are set before the services run, because httpRequestor reads
		// dropbox.httpRequestor when AutoSaveDropboxService builds its client.
		System.setProperty("dropbox.localRoot", dropbox.getRoot().getPath());
		// Relies on CallRecorder starting the Dropbox service before the Drive one.
		Intent toDropbox = shadowOf(app()).getNextStartedService();
		Intent toDrive = shadowOf(app()).getNextStartedService();
		Robolectric.buildService(AutoSaveDropboxService.class, toDropbox).create().startCommand(0, 1);
		Robolectric.buildService(AutoSaveDriveService.class, toDrive).create().startCommand(0, 1);
		final File inDropbox = new File(dropbox.getRoot(), name);
		final File inDrive = new File(app().getFilesDir(), "drive/Smart Call Recorder/" + name);
		// Both uploads complete through callbacks or a worker thread, so the test waits for both
		// files before reading them.
		waitFor(() -> inDropbox.exists() && inDrive.exists());
		assertArrayEquals(audio, Files.readAllBytes(inDropbox.toPath()));
		assertArrayEquals(audio, Files.readAllBytes(inDrive.toPath()));
		// The ".3gp" extension, with its dot removed, becomes audio/3gp.
		assertEquals("audio/3gp", new String(Files.readAllBytes(new File(inDrive.getParent(), "." + name + ".mime").toPath())));
		assertEquals("DriveId:/Smart Call Recorder", prefs().getString("prefFolderId", null));
	}

	@Test
	public void durationsInNamesKeepEveryDigitButTheSecondsPad() throws Exception {
		prefs().edit().putBoolean("prefRecordOutgoing", true).commit();
		// 630000 ms is 10 min 30 s, 20000 ms is 20 s, and 500 ms, under a second, is named 0 sec.
		long[] lengths = {630000L, 20000L, 500L};
		String[] named = {" for 10 min 30 secs.", " for 20 sec.", " for 0 sec."};
		for (int i = 0; i < lengths.length; i++) {
			// Each pass is a full outgoing call on the same service, which the idle broadcast
			// resets.
			broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
			CallRecorder recorder = broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK)).recorder;
			Files.write(recorder.audioFile.toPath(), new byte[4096]);
			recorder.startTimeInMilli = System.currentTimeMillis() - lengths[i];
			broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
			assertTrue(recorder.to.getName(), recorder.to.getName().contains(named[i]) && recorder.to.exists());
		}
	}

	@Test
	public void onlySwitchedOnDirectionsAreRecordedAndTinyRecordingsAreDropped() throws Exception {
		prefs().edit().putBoolean("prefRecordOutgoing", true).commit();
		// Only outgoing is switched on, so the answered incoming call gets no recorder.
		assertNull(answer());
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));

		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
		CallRecorder recorder = broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK)).recorder;
		assertTrue(recorder.isRecording);
		// 2047 bytes counts as tiny: the file is dropped even though a name was already chosen,
		// while the 4096-byte files in the other tests are kept.
		Files.write(recorder.audioFile.toPath(), new byte[2047]);
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(0, recordingDir().list().length);
		assertTrue(recorder.to.getName().startsWith("Outgoing at "));
		assertFalse(recorder.isRecording);
	}

	/** A device's recorder: stop fails when no audio reached the file. */
	@Implements(MediaRecorder.class)
	public static class ShadowDeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			if (new File(getOutputPath()).length() == 0) {
				throw new RuntimeException("stop failed: no audio");
			}
			super.stop();
		}
	}

	@Test
	@Config(shadows = ShadowDeviceRecorder.class)
	public void aCallWithNoAudioLeavesNoFileAndRestoresTheCallVolume() throws Exception {
		prefs().edit().putBoolean("prefRecordIncoming", true).commit();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// A low starting volume makes both changes visible: raised to the maximum while recording,
		// then set back to 2 afterwards.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
		CallRecorder recorder = answer();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// No bytes were written, so the shadow's stop throws. The assertions check that the
		// recorder is still released and no file is left.
		broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		assertFalse(recorder.isRecording);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) shadowOf(recorder.recorder)).getState());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(0, recordingDir().list().length);
	}

	@Test
	public void inShakeModeNothingIsRecordedUntilAShake() {
		prefs().edit().putBoolean("prefShakeRecord", true).putBoolean("prefRecordIncoming", true).commit();
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The shadow sensor manager has no accelerometer until one is added, and start registers
		// on the default one.
		shadowOf(sensors).addSensor(accelerometer);
		assertNull(answer());

		// (30, 0, 9.8) is about 3.2 g, over the 2.5 g threshold, and is delivered straight to the
		// registered listener.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{30f, 0f, 9.8f}).build());
		assertTrue(service.get().recorder.isRecording);
		// onShake stopped the detector, so no listener remains.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
