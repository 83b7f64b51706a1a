/*
 * Turns accelerometer readings into shake events for its one listener between start and stop;
 * lastShake is the only state kept from one reading to the next.
 */
package com.norvilor.smartcallrecorderfree;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * The shake rule that shake-to-record and the sensitivity test share: the accelerometer reads more
 * than SHAKE_G times gravity, felt at most once every SHAKE_GAP_MS.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	static final float SHAKE_G = 2.5f;
	static final long SHAKE_GAP_MS = 500;
	private final OnShakeListener listener;
	/**
	 * Starting one gap in the past lets the very first qualifying reading count, even when
	 * elapsedRealtime is still near zero.
	 */
	private long lastShake = -SHAKE_GAP_MS;

	public ShakeDetector(OnShakeListener listener) {
		this.listener = listener;
	}

	public void start(Context context) {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public void stop(Context context) {
		((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Acceleration magnitude in units of gravity; a phone at rest reads about 1. The reading
		// (30, 0, 9.8) gives sqrt(996.04) / 9.81 ≈ 3.2, which is above 2.5 and counts as a shake.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.elapsedRealtime();
		if (g > SHAKE_G && now - lastShake >= SHAKE_GAP_MS) {
			lastShake = now;
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
