/*
 * Stand-in for Google Drive's item id in Play services, which is not served here. It is the item's
 * path under Drive's root; its encoded form is "DriveId:" and that path.
 */
package com.google.android.gms.drive;

public final class DriveId {
	private static final String PREFIX = "DriveId:";
	final String path;

	DriveId(String path) {
		this.path = path;
	}

	public static DriveId decodeFromString(String encoded) {
		if (!encoded.startsWith(PREFIX)) {
			throw new IllegalArgumentException("Invalid DriveId: " + encoded);
		}
		return new DriveId(encoded.substring(PREFIX.length()));
	}

	@Override
	public String toString() {
		return PREFIX + path;
	}
}
