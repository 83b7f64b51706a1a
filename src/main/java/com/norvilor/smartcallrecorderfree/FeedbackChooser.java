/*
 * Shows two buttons and finishes after either one; the email button first hands a prepared message
 * to a chooser.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

/**
 * Offers feedback by email, or cancel, then closes itself.
 */
public class FeedbackChooser extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_chooser);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.email) {
			// The message/rfc822 type limits the chooser to apps that handle email; the recipient
			// array and app name fill in the address and subject.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			i.setType("message/rfc822");
			try {
				startActivity(Intent.createChooser(i, getString(R.string.request_feature)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "No email client", Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
