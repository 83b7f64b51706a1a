/*
 * Stores the Dropbox settings from its screen and offers the static helpers that every upload path
 * shares. client builds a DbxClientV2 from the saved token, httpRequestor picks its transport, and
 * upload sends one file. Callers ask for client first and treat null as no linked account.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Links the Dropbox account with an access token (prefDropboxToken) and holds the Dropbox
 * auto-save switches (prefAutoSaveCloud, prefWifiOnly) that CallRecorder reads.
 */
public class DropboxActivity extends Activity implements View.OnClickListener {

	EditText token;
	CheckBox autoSave, wifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which is why it precedes the whole layout setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox);
		token = (EditText) findViewById(R.id.token);
		autoSave = (CheckBox) findViewById(R.id.auto_save);
		wifi = (CheckBox) findViewById(R.id.wifi_only);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		autoSave.setChecked(prefs.getBoolean("prefAutoSaveCloud", false));
		wifi.setChecked(prefs.getBoolean("prefWifiOnly", false));
		findViewById(R.id.link).setOnClickListener(this);
		autoSave.setOnClickListener(this);
		wifi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Checkbox taps are saved at once; any other click is the link button, which needs a
		// non-blank token.
		if (v.getId() == R.id.auto_save) {
			editor.putBoolean("prefAutoSaveCloud", autoSave.isChecked());
		} else if (v.getId() == R.id.wifi_only) {
			editor.putBoolean("prefWifiOnly", wifi.isChecked());
		} else if (token.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.token_needed, Toast.LENGTH_SHORT).show();
			// Returns before commit, so nothing is saved and the screen stays open.
			return;
		} else {
			// Trimmed, so spaces around a pasted token are not stored.
			editor.putString("prefDropboxToken", token.getText().toString().trim());
			Toast.makeText(this, R.string.dropbox_linked, Toast.LENGTH_SHORT).show();
			finish();
		}
		editor.commit();
	}

	/** The linked account's client, or null when none is linked. */
	static DbxClientV2 client(Context context) {
		String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("prefDropboxToken", null);
		if (accessToken == null) {
			return null;
		}
		// The package name serves as the client identifier in the request config.
		return new DbxClientV2(DbxRequestConfig.newBuilder(context.getPackageName())
				.withHttpRequestor(httpRequestor()).build(), accessToken);
	}

	/**
	 * The setting "dropbox.httpRequestor" (a system property) names the HttpRequestor class that
	 * the client talks through; without it, the SDK's standard one.
	 */
	static HttpRequestor httpRequestor() {
		String name = System.getProperty("dropbox.httpRequestor");
		if (name == null) {
			return StandardHttpRequestor.INSTANCE;
		}
		try {
			// The named class needs an accessible no-argument constructor and must implement
			// HttpRequestor. Any failure, including a wrong type, becomes an IllegalStateException
			// naming the class.
			return (HttpRequestor) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("No HttpRequestor " + name, e);
		}
	}

	/** Puts the recording into the app's Dropbox folder under its file name. */
	static void upload(DbxClientV2 client, File recording) throws DbxException, IOException {
		InputStream in = new FileInputStream(recording);
		try {
			// OVERWRITE replaces a file of the same name, so uploading a recording twice leaves
			// one copy. Errors reach the caller, and the stream is closed either way.
			client.files().uploadBuilder("/" + recording.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
		} finally {
			in.close();
		}
	}
}
