/*
 * Stand-in for Google Drive's folder in Play services, which is not served here. A folder is a
 * local folder named by its title; a file is stored under its title with the bytes written to its
 * contents, and its MIME type is kept beside it in "." + title + ".mime".
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class DriveFolder {
	private final File root;
	private final File dir;
	private final DriveId id;

	DriveFolder(File root, DriveId id) {
		this.root = root;
		this.dir = new File(root, id.path);
		this.id = id;
	}

	public DriveId getDriveId() {
		return id;
	}

	public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
		DriveId child = new DriveId(id.path + "/" + changeSet.title);
		File folder = new File(dir, changeSet.title);
		// An existing folder with that title is reused here, whereas Drive would make a second
		// folder with the same title.
		boolean made = folder.isDirectory() || folder.mkdirs();
		return new PendingResult<DriveFolderResult>(new DriveFolderResult(made,
				made ? new DriveFolder(root, child) : null));
	}

	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
			DriveContents contents) {
		boolean stored;
		try {
			// A file with the same title is overwritten here, whereas Drive keeps both files.
			Files.write(new File(dir, changeSet.title).toPath(), contents.bytes.toByteArray());
			Files.write(new File(dir, "." + changeSet.title + ".mime").toPath(),
					String.valueOf(changeSet.mimeType).getBytes(StandardCharsets.UTF_8));
			stored = true;
		} catch (IOException e) {
			stored = false;
		}
		return new PendingResult<DriveFileResult>(new DriveFileResult(stored));
	}

	public static final class DriveFolderResult {
		private final boolean success;
		private final DriveFolder folder;

		DriveFolderResult(boolean success, DriveFolder folder) {
			this.success = success;
			this.folder = folder;
		}

		public Status getStatus() {
			return new Status(success);
		}

		public DriveFolder getDriveFolder() {
			return folder;
		}
	}

	public static final class DriveFileResult {
		private final boolean success;

		DriveFileResult(boolean success) {
			this.success = success;
		}

		public Status getStatus() {
			return new Status(success);
		}
	}
}
