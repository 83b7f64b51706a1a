/*
 * Uploads one recording to Google Drive for each start command, and each upload has its own Upload
 * object and GoogleApiClient. Control goes from connect to onConnected. That step reuses the
 * folder id saved in prefFolderId, or else creates a folder named after the app in the Drive root
 * and saves its id. Then write copies the file into new Drive contents and creates the file in
 * that folder. Every path ends in done or onConnectionFailed, which stop the service for that
 * start id only.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a recording saved after a call ("fileName", "filePath", "fileFormat") into the app's
 * Drive folder, the one GDriveUploader keeps in prefFolderId, making it when there is none yet.
 */
public class AutoSaveDriveService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Each start gets its own client and its own folderId, so uploads from calls that end
			// close together run side by side without sharing state.
			new Upload(intent, startId).client.connect();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** One recording's way into Drive: connect, find or make the app folder, write the file. */
	private class Upload implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		final Intent intent;
		/**
		 * Passed to stopSelf(int), which stops the service only when this is the latest start id,
		 * so an upload that finishes early does not cut off a later one.
		 */
		final int startId;
		final GoogleApiClient client;
		DriveId folderId;

		Upload(Intent intent, int startId) {
			this.intent = intent;
			this.startId = startId;
			client = new GoogleApiClient.Builder(AutoSaveDriveService.this).addApi(Drive.API).addScope(Drive.SCOPE_FILE)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AutoSaveDriveService.this);
			// The getString default works as a marker: any other value is an id saved by an
			// earlier folder creation, so the folder is made only once.
			String stored = prefs.getString("prefFolderId", "tweaaa");
			if (!stored.equals("tweaaa")) {
				folderId = DriveId.decodeFromString(stored);
				write();
				return;
			}
			MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(getString(R.string.app_name)).build();
			Drive.DriveApi.getRootFolder(client).createFolder(client, changeSet)
					.setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
						@Override
						public void onResult(DriveFolder.DriveFolderResult result) {
							if (!result.getStatus().isSuccess()) {
								done();
								return;
							}
							folderId = result.getDriveFolder().getDriveId();
							// Saved with commit, so the next upload finds this folder instead of
							// making a second one.
							prefs.edit().putString("prefFolderId", String.valueOf(folderId)).commit();
							write();
						}
					});
		}

		private void write() {
			Drive.DriveApi.newDriveContents(client).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					try {
						// The recording is copied before the metadata is built, so an unreadable
						// file ends the upload without creating anything in Drive.
						FileUtils.copyFile(new File(intent.getStringExtra("filePath")), result.getDriveContents().getOutputStream());
					} catch (IOException e) {
						done();
						return;
					}
					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setTitle(intent.getStringExtra("fileName"))
							.setMimeType("audio/" + intent.getStringExtra("fileFormat").replace(".", ""))
							.build();
					Drive.DriveApi.getFolder(client, folderId).createFile(client, changeSet, result.getDriveContents())
							.setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
								@Override
								public void onResult(DriveFolder.DriveFileResult result) {
									// The service stops whether or not the file was created.
									done();
								}
							});
				}
			});
		}

		/**
		 * Reached from every branch after a successful connect, so the client is always released
		 * before the service stops.
		 */
		private void done() {
			client.disconnect();
			stopSelf(startId);
		}

		@Override
		public void onConnectionSuspended(int cause) {
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			stopSelf(startId);
		}
	}
}
