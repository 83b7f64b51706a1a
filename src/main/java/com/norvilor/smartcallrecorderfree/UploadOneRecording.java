/*
 * Collects the files from the start intent on the main thread, uploads them in an AsyncTask, and
 * finishes when the task reports back.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads the recording ("filePath") or recordings ("playlist" names in "recordingPath") in hand
 * to Dropbox in the background, behind a progress dialog, with a message at the end. Without a
 * linked account it opens DropboxActivity instead.
 */
public class UploadOneRecording extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final DbxClientV2 client = DropboxActivity.client(this);
		if (client == null) {
			startActivity(new Intent(this, DropboxActivity.class));
			finish();
			return;
		}
		Intent intent = getIntent();
		final ArrayList<File> recordings = new ArrayList<File>();
		// A playlist wins over filePath. With neither, nothing is uploaded, and the count 0
		// matches the empty list, so the uploaded message shows.
		if (intent.hasExtra("playlist")) {
			for (String name : intent.getStringArrayListExtra("playlist")) {
				recordings.add(new File(intent.getStringExtra("recordingPath"), name));
			}
		} else if (intent.hasExtra("filePath")) {
			recordings.add(new File(intent.getStringExtra("filePath")));
		}

		new AsyncTask<Void, Void, Integer>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(UploadOneRecording.this, getString(R.string.uploading),
						getString(R.string.please_wait), true);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int uploaded = 0;
				for (File recording : recordings) {
					// A failing file is logged and skipped, so the rest still upload.
					try {
						DropboxActivity.upload(client, recording);
						uploaded++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return uploaded;
			}

			@Override
			protected void onPostExecute(Integer uploaded) {
				dialog.dismiss();
				// Success only when every file went up, so 2 of 3 gives the failure message. The
				// application context is used because the activity finishes right away.
				Toast.makeText(getApplicationContext(), uploaded == recordings.size() ? R.string.rec_uploaded
						: R.string.cannot_upload, Toast.LENGTH_LONG).show();
				finish();
			}
		}.execute();
	}
}
