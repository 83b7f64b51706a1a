/*
 * Checks the form on each save tap and writes the password only when every check passes; otherwise
 * it shows a message and keeps the screen open.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sets the password that the lock asks for ("setPass"), or changes it ("changePass"), which first
 * asks for the current one. The new password is entered twice; it is stored as prefPass, and
 * prefSetPass tells settings that one exists.
 */
public class ManagePassword extends Activity implements View.OnClickListener {

	EditText currentPass, newPass, confirmPass;
	boolean changePass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_password);
		currentPass = (EditText) findViewById(R.id.current_pass);
		newPass = (EditText) findViewById(R.id.new_pass);
		confirmPass = (EditText) findViewById(R.id.confirm_pass);
		// Only the presence of the extra matters, not its value; without it the current-password
		// field keeps its layout visibility.
		changePass = getIntent().hasExtra("changePass");
		if (changePass) {
			currentPass.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String pass = newPass.getText().toString();
		// Checks run in order: first the current password (change mode only), then a non-empty new
		// password typed the same twice. The first failure shows its message and nothing is saved.
		if (changePass && !currentPass.getText().toString().equals(prefs.getString("prefPass", ""))) {
			Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
		} else if (pass.length() == 0 || !pass.equals(confirmPass.getText().toString())) {
			Toast.makeText(this, R.string.enter_pass_twice, Toast.LENGTH_SHORT).show();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("prefPass", pass);
			editor.putBoolean("prefSetPass", true);
			// commit writes at once, so the lock screen and settings see the new values as soon as
			// this screen finishes.
			editor.commit();
			Toast.makeText(this, R.string.pass_saved, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
