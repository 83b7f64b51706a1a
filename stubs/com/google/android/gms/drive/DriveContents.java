/*
 * Stand-in for Google Drive's file contents in Play services, which is not served here: the bytes
 * written, kept until DriveFolder.createFile stores them.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public final class DriveContents {
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	DriveContents() {
	}

	public OutputStream getOutputStream() {
		return bytes;
	}
}
