/*
 * Browses folders through a chain of dialogs: every navigation calls chooseDirectory again, which
 * reads the new folder into m_dir and shows a fresh dialog. m_dir is the state shared by the list,
 * OK and new-folder handlers, so OK reports the folder of the dialog last shown. Cancel ends the
 * chain without calling the listener.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A dialog that lists a folder's subfolders: one goes into it, ".." goes up, "New folder" (when
 * enabled) makes one and goes into it, and OK hands the folder shown to the listener.
 */
public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	/** The primary storage root. */
	public String m_sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	private final Context m_context;
	private final ChosenDirectoryListener m_chosenDirectoryListener;
	private boolean m_isNewFolderEnabled = true;
	private String m_dir;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
		m_context = context;
		m_chosenDirectoryListener = chosenDirectoryListener;
	}

	public void setNewFolderEnabled(boolean isNewFolderEnabled) {
		m_isNewFolderEnabled = isNewFolderEnabled;
	}

	public void chooseDirectory(String dir) {
		// A path that is not an existing directory falls back to the primary storage root.
		m_dir = new File(dir).isDirectory() ? dir : m_sdcardDirectory;
		final ArrayList<String> subdirs = new ArrayList<String>();
		// listFiles gives null for an unreadable folder, which then lists only "..".
		File[] files = new File(m_dir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					subdirs.add(file.getName());
				}
			}
		}
		// Sorted before ".." is inserted, so ".." stays first. The filesystem root has no parent
		// and gets no "..".
		Collections.sort(subdirs);
		if (new File(m_dir).getParent() != null) {
			subdirs.add(0, "..");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(m_context).setTitle(m_dir)
				.setItems(subdirs.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = subdirs.get(which);
						// which indexes subdirs, including ".." at position 0 when it is present.
						chooseDirectory(name.equals("..") ? new File(m_dir).getParent() : new File(m_dir, name).getPath());
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_chosenDirectoryListener.onChosenDir(m_dir);
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		if (m_isNewFolderEnabled) {
			builder.setNeutralButton(R.string.new_folder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					askNewFolder();
				}
			});
		}
		builder.show();
	}

	private void askNewFolder() {
		final EditText name = new EditText(m_context);
		new AlertDialog.Builder(m_context).setTitle(R.string.new_folder).setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File folder = new File(m_dir, name.getText().toString());
						// mkdir fails for an empty name, an existing folder or one that can't be
						// made. Either way the chooser reopens: inside the new folder on success,
						// in the same folder otherwise.
						if (name.length() > 0 && folder.mkdir()) {
							chooseDirectory(folder.getPath());
						} else {
							Toast.makeText(m_context, R.string.cannot_make_folder, Toast.LENGTH_SHORT).show();
							chooseDirectory(m_dir);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
