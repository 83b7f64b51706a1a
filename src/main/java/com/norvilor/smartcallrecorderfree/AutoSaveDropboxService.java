/*
 * Uploads the recording named in each start to the linked Dropbox account on the IntentService
 * worker thread, handling one request at a time. With no token it does nothing, and a failed
 * upload is only logged, with no retry.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.IntentService;
import android.content.Intent;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

/**
 * Uploads a recording saved after a call ("filePath") to Dropbox when an account is linked.
 */
@SuppressWarnings("deprecation")
public class AutoSaveDropboxService extends IntentService {

	public AutoSaveDropboxService() {
		super("AutoSaveDropboxService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DbxClientV2 client = DropboxActivity.client(this);
		if (client != null) {
			try {
				DropboxActivity.upload(client, new File(intent.getStringExtra("filePath")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
