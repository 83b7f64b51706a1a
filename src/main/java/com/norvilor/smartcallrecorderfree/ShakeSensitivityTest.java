/*
 * Counts shakes while the screen is in front and shows the running total.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells the user each time a shake is felt, by the rule that shake-to-record uses, so the user can
 * learn how hard to shake during a call.
 */
public class ShakeSensitivityTest extends Activity implements ShakeDetector.OnShakeListener {

	private final ShakeDetector detector = new ShakeDetector(this);
	TextView text;
	int shakes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = new TextView(this);
		text.setTextSize(22);
		text.setPadding(30, 30, 30, 30);
		text.setText(R.string.shake_now);
		setContentView(text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between onResume and onPause stops the sensor while the screen is hidden;
		// the count survives pauses because it lives in a field.
		detector.start(this);
	}

	@Override
	protected void onPause() {
		detector.stop(this);
		super.onPause();
	}

	@Override
	public void onShake() {
		shakes++;
		text.setText(getString(R.string.shake_felt, shakes));
	}
}
