/*
 * Stand-in for Google Drive's API in Play services, which is not served here: folders are local
 * folders under Drive's root, and new contents are held in memory until a file is made of them.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class DriveApi {

	DriveApi() {
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		return getFolder(client, new DriveId(""));
	}

	public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
		return new DriveFolder(Drive.root(client), id);
	}

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		return new PendingResult<DriveContentsResult>(new DriveContentsResult(new DriveContents()));
	}

	public static final class DriveContentsResult {
		private final DriveContents contents;

		DriveContentsResult(DriveContents contents) {
			this.contents = contents;
		}

		/**
		 * This is always a success here, whereas Play services can report a failed status.
		 */
		public Status getStatus() {
			return new Status(true);
		}

		public DriveContents getDriveContents() {
			return contents;
		}
	}
}
