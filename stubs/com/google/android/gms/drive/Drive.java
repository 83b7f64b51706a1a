/*
 * Stand-in for Google Drive's entry point in Play services, which is not served here. This small
 * replacement keeps Drive's folders and files under a local folder: the system property
 * "gms.drive.root", or else "drive" in the app's files folder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
	public static final Api API = new Api();
	public static final Scope SCOPE_FILE = new Scope();
	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}

	static File root(GoogleApiClient client) {
		String root = System.getProperty("gms.drive.root");
		return root != null ? new File(root) : new File(client.getContext().getFilesDir(), "drive");
	}
}
