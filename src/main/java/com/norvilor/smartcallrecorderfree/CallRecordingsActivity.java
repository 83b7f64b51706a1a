/*
 * Shows the recordings as a multi-choice list, behind a password screen when prefLockApp is on.
 * onCreate picks the lock screen or showRecordings. showRecordings resolves the folder into
 * recordingPath and fills the adapter. The play button later sends the checked names with
 * recordingPath to the player. getExternalMounts supplies the storage root for the default folder.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import fr.velletro.selectablelisttutorial.ItemListAdapter;

/**
 * The launcher: the recording folder as a checkable list. The checked recordings open in the
 * player as a playlist. With prefLockApp on, the list shows only after the stored password.
 */
public class CallRecordingsActivity extends Activity implements View.OnClickListener {

	ListView list;
	View lock, content;
	EditText password;
	/**
	 * Set by showRecordings and sent to the player, because the names in the playlist are relative
	 * to it.
	 */
	String recordingPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings);
		list = (ListView) findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lock = findViewById(R.id.lock);
		content = findViewById(R.id.content);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.unlock).setOnClickListener(this);
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);

		// While locked the list is not even filled; unlock calls showRecordings.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefLockApp", false)) {
			lock.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		} else {
			showRecordings();
		}
	}

	/** The files of the recording folder (prefChosenDir, else the default that settings build). */
	private void showRecordings() {
		// From KitKat on, the default lives under the app's own Android/data folder, so the path
		// gets that prefix before the string resource.
		String localRecPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "/Android/data/"
				+ getPackageName() : "") + getString(R.string.local_rec_path_huh);
		// All removable mounts are joined with no separator, and a result with a slash and no ']'
		// becomes the root. For example, one card at /storage/1A2B-3C4D gives that path. With no
		// mounts the text has no slash, so primary storage is used.
		String mounts = TextUtils.join("", getExternalMounts());
		String root = mounts.contains("/") && !mounts.contains("]") ? mounts
				: Environment.getExternalStorageDirectory().getAbsolutePath();
		// A folder picked in settings (prefChosenDir) wins over the computed default.
		recordingPath = PreferenceManager.getDefaultSharedPreferences(this).getString("prefChosenDir", root + localRecPath);

		ArrayList<Item> items = new ArrayList<Item>();
		// list() returns null when the folder is missing or unreadable; the list then stays empty
		// and the empty view shows.
		String[] names = new File(recordingPath).list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				// Dot-files are skipped. Ids come from items.size(), so they stay 0..n-1 in sorted
				// order even when files are skipped.
				if (!name.startsWith(".")) {
					items.add(new Item(items.size(), name));
				}
			}
		}
		list.setAdapter(new ItemListAdapter(this, items, recordingPath));
		list.setEmptyView(findViewById(R.id.empty));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.unlock) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String entered = password.getText().toString();
			// An empty entry never unlocks, whatever is stored.
			if (entered.length() > 0 && entered.equals(prefs.getString("prefPass", ""))) {
				lock.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				showRecordings();
			} else {
				Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.play) {
			ArrayList<String> playlist = new ArrayList<String>();
			SparseBooleanArray checked = list.getCheckedItemPositions();
			// getCheckedItemPositions can keep entries for rows that were unchecked again, so only
			// true values count. Keys ascend, so the playlist follows list order.
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i)) {
					playlist.add(((Item) list.getItemAtPosition(checked.keyAt(i))).getItemName());
				}
			}
			if (playlist.isEmpty()) {
				Toast.makeText(this, R.string.select_recordings, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent player = new Intent(this, CallRecordingsPlayer.class);
			player.putStringArrayListExtra("playlist", playlist);
			player.putExtra("recordingPath", recordingPath);
			startActivity(player);
		} else if (v.getId() == R.id.settings) {
			// Settings come back here through their back key, which starts this screen anew.
			startActivity(new Intent(this, CallRecorderPreference.class));
			// overridePendingTransition applies to the startActivity just made, so it has to come
			// right after it.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		}
	}

	/**
	 * The mount points of removable storage, read from the system's mount table: vfat, exfat, fuse
	 * or sdcardfs file systems mounted under /storage/, other than emulated and primary storage.
	 * Empty when there are none, or when the table can't be read.
	 */
	public static String[] getExternalMounts() {
		ArrayList<String> mounts = new ArrayList<String>();
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(" ");
					// Each mount table line is split on spaces: field 1 is the mount point and
					// field 2 the file system type, matched whole against the pattern. A mount
					// point listed twice is kept once.
					if (fields.length > 2 && fields[1].startsWith("/storage/")
							&& fields[2].matches("vfat|exfat|fuse|sdcardfs")
							&& !fields[1].contains("emulated") && !fields[1].contains("self")
							&& !fields[1].equals(primary) && !mounts.contains(fields[1])) {
						mounts.add(fields[1]);
					}
				}
			} finally {
				// Closed in finally, so a read error partway through the table still releases the
				// file.
				reader.close();
			}
		} catch (IOException e) {
			// no readable mount table: no removable storage
		}
		return mounts.toArray(new String[0]);
	}
}
