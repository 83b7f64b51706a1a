/*
 * Builds a list of absolute paths from the start intent, then plays them one after another with a
 * fresh MediaPlayer per file. current tracks the position that onCompletion advances from.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays one recording ("filePath" and "file") or a playlist ("playlist" names in "recordingPath")
 * in order. With neither it opens the recordings list instead. Its cloud control hands the same
 * extras to CloudChooser.
 */
public class CallRecordingsPlayer extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {

	MediaPlayer player;
	final ArrayList<String> files = new ArrayList<String>();
	int current;
	TextView nowPlaying;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A playlist wins when both extras are present, and each name is joined to recordingPath
		// with a slash.
		if (intent.hasExtra("playlist")) {
			for (String name : intent.getStringArrayListExtra("playlist")) {
				files.add(intent.getStringExtra("recordingPath") + "/" + name);
			}
		} else if (intent.hasExtra("filePath")) {
			files.add(intent.getStringExtra("filePath"));
		} else {
			// opened from the "recording" notification: nothing to play yet
			startActivity(new Intent(this, CallRecordingsActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.player);
		nowPlaying = (TextView) findViewById(R.id.now_playing);
		findViewById(R.id.cloud).setOnClickListener(this);
		play(0);
	}

	private void play(int index) {
		current = index;
		nowPlaying.setText(new File(files.get(index)).getName());
		// The previous player is released before a new one replaces it, so only one player holds
		// the audio at a time.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(files.get(index));
			player.prepare();
			player.start();
		} catch (Exception e) {
			Toast.makeText(this, R.string.cannot_play, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After the last file nothing more starts.
		if (current + 1 < files.size()) {
			play(current + 1);
		}
	}

	@Override
	public void onClick(View v) {
		Intent cloud = new Intent(this, CloudChooser.class);
		// The original extras are passed on, so CloudChooser receives the same playlist or file
		// this screen plays.
		cloud.putExtras(getIntent());
		startActivity(cloud);
	}

	@Override
	protected void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}
