package com.norvilor.smartcallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Lets the user pick Drive or Dropbox for the recording(s) passed in by intent extras, then closes
 * itself.
 */
public class CloudChooser extends Activity implements View.OnClickListener{
	 Resources r;
	 TextView drive, dropbox, cancel;
	 
     @SuppressLint("NewApi")
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        // This must come before setContentView, or Android throws an exception when the title
	        // feature is requested.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	        
	        r = getResources();
	        
	        setContentView(R.layout.cloud_chooser);

	 		// create an adView
			AdView adView = (AdView) findViewById(R.id.ad);
			// Create ad request
			AdRequest adRequest = new AdRequest.Builder().build();
			// Begin loading your ad
			adView.loadAd(adRequest);

			//set view on items
			drive = (TextView) findViewById(R.id.drive);
			dropbox = (TextView) findViewById(R.id.dropBox);
			cancel = (TextView) findViewById(R.id.cancel);
			
			//set click listener for touched text
			drive.setOnClickListener(this);
			dropbox.setOnClickListener(this);
			cancel.setOnClickListener(this);
			
			// Keeping the screen on is the default when the preference has never been set.
			SharedPreferences prefs = PreferenceManager
				    .getDefaultSharedPreferences(this);
				
				// keep the screen on if the user wants it
				if(prefs.getBoolean("prefKeepScreenOn", true)){
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
	}

	@Override
	public void onClick(View v) {
		// get the intent this activity was started with, to know what to upload
		Intent intent = getIntent();
		
		switch(v.getId()){
			case R.id.drive:
				// create a new intent from which we call this activity
				Intent myIntent = new Intent(this, GDriveUploader.class);
				// get stuffs passed to this activity through intent and put to the next intent
				if(intent.hasExtra("playlist")) {
					// A playlist takes precedence over a single file when both extras are present.
					myIntent.putStringArrayListExtra("playlist", intent.getStringArrayListExtra("playlist"));	
				}
				else if(intent.hasExtra("filePath")){
					// For a single file, Drive receives only the "file" name extra, not
					// "filePath".
					myIntent.putExtra("file", intent.getStringExtra("file"));
				}
				
				startActivity(myIntent);
				finish();
				break;
				
			case R.id.dropBox:
				// call a new activity to do some job
				Intent in = new Intent(this, UploadOneRecording.class);
				// get stuffs passed to this activity through intent and put to the next intent
				if(intent.hasExtra("playlist")) {
					in.putStringArrayListExtra("playlist", intent.getStringArrayListExtra("playlist"));
					in.putExtra("recordingPath", intent.getStringExtra("recordingPath"));
					startActivity(in);
				}
				else if(intent.hasExtra("filePath")){
					in.putExtra("filePath", intent.getStringExtra("filePath"));
					in.putExtra("file", intent.getStringExtra("file"));
					startActivity(in);
				}
				else{
					// With neither extra present, Dropbox opens its own activity instead of an
					// upload.
					startActivity(new Intent(this, DropboxActivity.class));
				}
				
				finish();
				break;
				
			// Falls through to default, which only breaks.
			case R.id.cancel:
				finish();

			
			default: break;
		}

	}

	
}
