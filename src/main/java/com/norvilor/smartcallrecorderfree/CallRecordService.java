/*
 * Turns the sequence of call broadcasts into one recording per call, keeping the direction, number
 * and recorder in fields between start commands. direction stays null between calls. An outgoing
 * broadcast or ringing sets it, off-hook starts recording or shake detection, and idle stops
 * everything and clears it.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Holds one CallRecorder for the call that CallReceiver reports. A ringing phone makes the call
 * incoming, an outgoing-call broadcast outgoing. When the call connects, recording starts if that
 * direction is switched on, or, in shake mode, on the first shake felt; when the call ends it
 * stops.
 */
public class CallRecordService extends Service implements ShakeDetector.OnShakeListener {

	CallRecorder recorder;
	String direction, number;
	private final ShakeDetector shakeDetector = new ShakeDetector(this);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			direction = getString(R.string.outgoing);
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && direction == null) {
			// Guarded by direction == null, so a ringing broadcast cannot relabel a call already
			// marked outgoing.
			direction = getString(R.string.incoming);
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			// Off-hook with no earlier broadcast for this call is taken as outgoing.
			if (direction == null) {
				direction = getString(R.string.outgoing);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Shake mode overrides the per-direction switches: in it, recording waits for a shake
			// whatever direction is switched on.
			if (prefs.getBoolean("prefShakeRecord", false)) {
				shakeDetector.start(this);
			} else if (prefs.getBoolean(direction.equals(getString(R.string.incoming))
					? "prefRecordIncoming" : "prefRecordOutgoing", false)) {
				record();
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// Unregistering runs even when shake mode never started; recorder is null when nothing
			// was recorded.
			shakeDetector.stop(this);
			if (recorder != null) {
				recorder.stopRecording(direction, this);
			}
			// Clearing direction lets the next call's ringing broadcast mark it incoming.
			recorder = null;
			direction = null;
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void record() {
		// The null check makes a second shake or off-hook harmless, so there is one recorder per
		// call.
		if (recorder == null) {
			recorder = new CallRecorder();
			recorder.startRecording(number, new Date(), this, direction);
		}
	}

	@Override
	public void onShake() {
		// Detection stops first, so one shake starts at most one recording.
		shakeDetector.stop(this);
		record();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
