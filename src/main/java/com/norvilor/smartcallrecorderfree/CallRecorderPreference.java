/*
 * Builds the app's settings screen: preferences inflated from XML, followed by hand-made footer
 * rows for the contact notice, the recording folder, the cloud and feedback links, and a banner
 * ad. Three path fields hold the folder state. chosenDir is the active recording folder, stored
 * under prefChosenDir. savedDir is the visible folder to return to, stored under prefSavedDir.
 * hiddenDir is the folder whose path contains "/.mc/". Turning "hide from managers" on or off
 * starts a background task that copies one folder into the other and then deletes the recordings
 * from the source. Shake recording and incoming/outgoing call recording are kept mutually
 * exclusive, both when a checkbox is clicked and again when Back is pressed.
 */
package com.norvilor.smartcallrecorderfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * The PreferenceActivity calls used here, such as addPreferencesFromResource and findPreference,
 * are deprecated, and this annotation hides those warnings.
 */
@SuppressWarnings("deprecation")
public class CallRecorderPreference extends PreferenceActivity {

	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Starts empty. getExternal fills in the default path, then readChosenDirPreference replaces
	 * it with the stored value if there is one.
	 */
	private String chosenDir = ""; 
	/**
	 * Passed to the directory chooser to allow a "new folder" button. Nothing in this class ever
	 * changes it.
	 */
	private boolean newFolderEnabled = true;	
	Resources r;
	/**
	 * The visible folder that recordings go back to when hiding is turned off.
	 */
	String savedDir;
	TextView storageDirectoryInfo,  dirChooser, currentDirectory, defaultDir, dropBox, contactsToSave, contactsToIgnore, cloud;
	/**
	 * Holds only the relative suffix until onCreate adds a storage root to the front, so it is an
	 * absolute path only after onCreate has finished.
	 */
	String localRecPath, hiddenDir ="/.mc/";
	/**
	 * True when a password is already stored. It decides whether the password screen opens in
	 * change mode or set mode.
	 */
	boolean changePassword;
	@SuppressLint("SdCardPath")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is added, so this call comes
		// before super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		r = getResources();

		// On KitKat and later, both folders are nested under the app's own data folder. With this
		// package name, hiddenDir becomes "/Android/data/com.norvilor.smartcallrecorderfree/.mc/".
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			localRecPath = "/Android/data/" + getPackageName() + getResources().getString(R.string.local_rec_path_huh);
			hiddenDir = "/Android/data/" + getPackageName() + hiddenDir;
		} else {
			localRecPath = getResources().getString(R.string.local_rec_path_huh);
		}
		// Has to run after localRecPath is set, because it appends localRecPath. The path it
		// produces is the fallback default that readChosenDirPreference uses.
		getExternal();
		addPreferencesFromResource(R.xml.settings);

		// The two contact rows, save and ignore, open the same notice dialog. The dialog explains
		// that labeling is unavailable and offers an email link.
		contactsToSave = new TextView(this);
		contactsToSave.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blank_avatar,0, 0, 0);
		contactsToSave.setText(r.getString(R.string.contacts_record));
		contactsToSave.setTextSize(18);
		contactsToSave.setPadding(10, 10, 10, 20);
		contactsToSave.setTextColor(Color.parseColor("#525252"));
		contactsToSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showContactDialog();
			}
		});

		contactsToIgnore = new TextView(this);
		contactsToIgnore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete_contact,0, 0, 0);
		contactsToIgnore.setText(r.getString(R.string.contacts_ignore));
		contactsToIgnore.setTextSize(18);
		contactsToIgnore.setTextColor(Color.parseColor("#525252"));
		contactsToIgnore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showContactDialog();
			}
		});
		contactsToIgnore.setPadding(10, 10, 10, 20);


		// A bold heading shown above the current-folder row.
		storageDirectoryInfo = new TextView(this);
		storageDirectoryInfo.setText(r.getString(R.string.storage));
		storageDirectoryInfo.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
		storageDirectoryInfo.setPadding(10, 10, 10, 20);

		cloud = new TextView(this);
		cloud.setText(r.getString(R.string.cloud));
		cloud.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
		cloud.setPadding(10, 10, 10, 20);
		cloud.setTextColor(Color.parseColor("#525252"));

		currentDirectory = new TextView(this);    	
		currentDirectory.setPadding(10, 10, 10, 20);
		currentDirectory.setTextColor(Color.parseColor("#525252"));

		dirChooser = new TextView(this);
		dirChooser.setCompoundDrawablesWithIntrinsicBounds(R.drawable.browse, 0, 0, 0);
		dirChooser.setPadding(4, 4, 4, 20);
		dirChooser.setTextSize(18);
		dirChooser.setTextColor(Color.parseColor("#525252"));


		defaultDir = new TextView(this);
		defaultDir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reset_canvas, 0, 0, 0);
		defaultDir.setPadding(0, 10, 10, 20);
		defaultDir.setTextSize(18);
		defaultDir.setTextColor(Color.parseColor("#525252"));

		// Runs after getExternal, so a missing stored preference falls back to the computed
		// default. This call also sets savedDir.
		readChosenDirPreference();

		// Any path containing the "/.mc/" marker is shown as the localized "hidden" label instead
		// of the raw path.
		if(chosenDir.contains("/.mc/")) {
			currentDirectory.setText(r.getString(R.string.hidden));
		} else {
			currentDirectory.setText(chosenDir);
		}

		currentDirectory.setPadding(10, 10, 10, 10);

		dropBox = new TextView(this);
		dropBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cloud_canvas, 0, 0, 0);
		dropBox.setPadding(0, 10, 10, 20);
		dropBox.setTextSize(18);
		dropBox.setText(r.getString(R.string.cloud));
		dropBox.setTextColor(Color.parseColor("#525252"));
		// Opens the cloud chooser screen with a slide animation.
		dropBox.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) 
			{

				Intent cloud = new Intent(CallRecorderPreference.this, CloudChooser.class);
				startActivity(cloud);
				overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right); 
			}
		});

		TextView feedback = new TextView(this);
		feedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.request_feature_canvas, 0, 0, 0);
		feedback.setPadding(0, 10, 10, 20);
		feedback.setTextSize(18);
		feedback.setText(r.getString(R.string.request_feature));
		feedback.setTextColor(Color.parseColor("#525252"));
		feedback.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) 
			{

				Intent feed = new Intent(CallRecorderPreference.this, FeedbackChooser.class);
				startActivity(feed);
				overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right); 
			}
		});

		dirChooser.setText(r.getString(R.string.change_local_dir));
		// The chooser row is added to the footer only below KitKat, so on newer devices the folder
		// can't be changed here.
		dirChooser.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(CallRecorderPreference.this, 
						new DirectoryChooserDialog.ChosenDirectoryListener() {

					// The chosen folder becomes both chosenDir and savedDir. The "hide" flag is
					// cleared in the stored preferences, and if the checkbox was still showing as
					// checked, any recordings in the hidden folder are moved into the new visible
					// folder.
					public void onChosenDir(String chosenDirArgu) {
						chosenDir = chosenDirArgu;

						if(chosenDir.contains("/.mc/")) {
							currentDirectory.setText(r.getString(R.string.hidden));
						} else {
							currentDirectory.setText(chosenDir);
						}

						// Writes prefChosenDir. The editor below then also writes prefSavedDir and
						// resets prefHideFromManagers, all committed synchronously.
						saveChosenDirToPreferences();				

						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedPrefs.edit();				
						editor.putBoolean("prefHideFromManagers", false);				
						editor.putString("prefSavedDir", chosenDir);
						editor.commit();

						savedDir = chosenDir;

						// The checkbox is read after the direct preference write above, so this
						// branch depends on the state the checkbox itself holds.
						final CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("prefHideFromManagers");

						if(checkPref.isChecked()) { 
							checkPref.setChecked(false);

							// mkdirs creates any missing parent folders. mkdir, used below KitKat,
							// creates only the last folder, so there the parents must already
							// exist.
							File savedDirPath = new File(savedDir);
							if(!savedDirPath.exists()){
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									savedDirPath.mkdirs();
								} else {
									savedDirPath.mkdir();
								}

							}

							File hiddenDirPath = new File(hiddenDir);
							if(!hiddenDirPath.exists()){
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									hiddenDirPath.mkdirs();
								} else {
									hiddenDirPath.mkdir();
								}

							}

							// getRecordings counts every entry in the folder, not only audio
							// files. Any file at all in the hidden folder therefore starts the
							// transfer.
							if(getRecordings(hiddenDir).size() > 0) {
								transferRecsToVisibleDir();
							}
						}

					}
				});
				// Toggle new folder button enabling
				directoryChooserDialog.setNewFolderEnabled(newFolderEnabled);
				// Open the directory chooser at the SD card root.
				// The registered callback will be called upon final directory selection.
				directoryChooserDialog.chooseDirectory(directoryChooserDialog.m_sdcardDirectory);
			}
		});

		defaultDir.setText(r.getString(R.string.reset_local_dir));
		defaultDir.setOnClickListener(new View.OnClickListener() {
			// Resets the folder to the computed default. It mirrors the chooser callback: it
			// stores the path as both chosen and saved, clears the hide flag and moves hidden
			// recordings back if the checkbox was checked.
			@SuppressLint("SdCardPath")
			public void onClick(View v) {
				// Recomputes chosenDir from the mounted storage, overwriting whatever path was
				// chosen before.
				getExternal();
				saveChosenDirToPreferences();
				currentDirectory.setText(chosenDir);


				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("prefHideFromManagers", false);				
				editor.putString("prefSavedDir", chosenDir);
				editor.commit();

				savedDir = chosenDir;

				final CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("prefHideFromManagers");

				if(checkPref.isChecked()) { 
					checkPref.setChecked(false);

					File savedDirPath = new File(savedDir);
					if(!savedDirPath.exists()){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							savedDirPath.mkdirs();
						} else {
							savedDirPath.mkdir();
						}

					}

					File hiddenDirPath = new File(hiddenDir);
					if(!hiddenDirPath.exists()){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							hiddenDirPath.mkdirs();
						} else {
							hiddenDirPath.mkdir();
						}

					}

					if(getRecordings(hiddenDir).size() > 0) {
						transferRecsToVisibleDir();
					}
				}
			}

		});

		// The ad size is picked from the screen diagonal in inches, using density times 160 as
		// pixels per inch. Example: 1080x1920 at density 3.0 gives 480 ppi, 2.25 by 4.0 inches, a
		// diagonal of about 4.59, so BANNER. Example: 1600x2560 at density 2.0 gives 5 by 8
		// inches, about 9.43, so LEADERBOARD. The SMART_BANNER starting value is always replaced.
		AdSize adSize = AdSize.SMART_BANNER;
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		double density = dm.density * 160;
		double widthInInches = dm.widthPixels / density;
		double heightInInches = dm.heightPixels / density;
		double diagonalInches = Math.sqrt(
				Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));

		if (diagonalInches > 8) {
			adSize = AdSize.LEADERBOARD;
		} else if (diagonalInches > 6) {
			adSize = AdSize.MEDIUM_RECTANGLE;
		} else {
			adSize = AdSize.BANNER;
		}
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
		adView.setAdSize(adSize);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				AdRequest adRequest2;
				adView = new AdView(getApplicationContext());
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/FALLBACK_AD_UNIT_ID");
				adView.setAdSize(AdSize.SMART_BANNER);
				adRequest2 = new AdRequest.Builder().build();
				adView.loadAd(adRequest2);
				getListView().addFooterView(adView);
			}
			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}
			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
		});

		// Footers appear below the preferences in the order they are added, with the ad last.
		ListView v = getListView();
		v.addFooterView(contactsToSave);
		v.addFooterView(contactsToIgnore);
		v.addFooterView(storageDirectoryInfo);		
		v.addFooterView(currentDirectory);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			v.addFooterView(dirChooser);
			v.addFooterView(defaultDir);
		}		
		v.addFooterView(cloud);
		v.addFooterView(dropBox);
		v.addFooterView(feedback);		
		v.addFooterView(adView);


		// The three checkboxes share one rule: enabling shake recording clears both call-direction
		// options, and enabling either call direction clears shake recording. Each listener reads
		// the stored value, which by this point already holds the state after the click.
		final CheckBoxPreference shakeRecorderPref = (CheckBoxPreference) findPreference("prefShakeRecord");
		final CheckBoxPreference outgoingCallPref = (CheckBoxPreference) findPreference("prefRecordOutgoing");
		final CheckBoxPreference incomingCallPref = (CheckBoxPreference) findPreference("prefRecordIncoming");

		shakeRecorderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {     	
			public boolean onPreferenceClick(Preference preference) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean shakePref = prefs.getBoolean("prefShakeRecord", false);
				if(shakePref) {
					outgoingCallPref.setChecked(false);
					incomingCallPref.setChecked(false);

					SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editPref.putBoolean("prefRecordOutgoing", false);				
					editPref.putBoolean("prefRecordIncoming", false);

					editPref.commit();
				}
				// Returning true marks the click as handled.
				return true;
			}
		}); 

		outgoingCallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {     	
			public boolean onPreferenceClick(Preference preference) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean recordOutgoing = prefs.getBoolean("prefRecordOutgoing", false);
				if(recordOutgoing) {
					shakeRecorderPref.setChecked(false);

					SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editPref.putBoolean("prefShakeRecord", false);
					editPref.commit();
				}

				return true;
			}
		}); 

		incomingCallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {     	
			public boolean onPreferenceClick(Preference preference) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean recordIncoming = prefs.getBoolean("prefRecordIncoming", false);
				if(recordIncoming) {
					shakeRecorderPref.setChecked(false);

					SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editPref.putBoolean("prefShakeRecord", false);
					editPref.commit();
				}

				return true;
			}
		}); 


		// This text preference acts as a button. Its dialog is closed right away and the
		// sensitivity test screen opens instead.
		final EditTextPreference testShakePref = (EditTextPreference) findPreference("prefShakeTest");
		testShakePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {     	
			public boolean onPreferenceClick(Preference preference) {
				testShakePref.getDialog().dismiss();
				startActivity(new Intent(getApplicationContext(), ShakeSensitivityTest.class));
				return true;
			}
		}); 

		final EditTextPreference managePassPref = (EditTextPreference) findPreference("prefEditPass");
		managePassPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {     	
			public boolean onPreferenceClick(Preference preference) {

				// Only the presence of the extra key matters to the password screen. Its value is
				// an empty string.
				managePassPref.getDialog().dismiss();			
				Intent in = new Intent(getApplicationContext(),ManagePassword.class);
				if(changePassword) {
					in.putExtra("changePass", "");
				} else {
					in.putExtra("setPass", "");
				}

				startActivity(in);
				return true;
			}
		}); 

		// Locking cannot be turned on until a password has been set. Without one, the checkbox is
		// unchecked again and a toast explains why.
		final CheckBoxPreference lockAppPref = (CheckBoxPreference) findPreference("prefLockApp");
		lockAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {     	
			public boolean onPreferenceClick(Preference preference) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean passSet = prefs.getBoolean("prefSetPass", false);
				if(!passSet) {

					lockAppPref.setChecked(false);
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.set_pass_first),Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		}); 

		final CheckBoxPreference hideFromPlayersPref = (CheckBoxPreference) findPreference("prefHideFromPlayers");

		hideFromPlayersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			// A ".nomedia" file in the recording folder tells media scanners to skip it. Checking
			// the box creates the file and unchecking deletes it. The folder is created first so
			// the file has somewhere to go.
			public boolean onPreferenceClick(Preference preference) {


				if(hideFromPlayersPref.isChecked()) {

					File path = new File(chosenDir);
					if(!path.exists()){

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							path.mkdirs();
						} else {
							path.mkdir();
						}

					}
					File noMediaFile = new File(path, ".nomedia");


					try {
						// createNewFile just returns false when the file already exists, so
						// checking the box again is harmless.
						noMediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					File path = new File(chosenDir);
					if(!path.exists()){

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							path.mkdirs();
						} else {
							path.mkdir();
						}

					}
					File noMediaFile = new File(path, ".nomedia");
					noMediaFile.delete(); 
				}

				return true;
			}
		});


		final CheckBoxPreference hideFromManagersPref = (CheckBoxPreference) findPreference("prefHideFromManagers");

		// hiddenDir gets its storage root here. Internal storage is used when prefInternalHidden
		// is set. Otherwise the root comes from the detected external mounts.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(sharedPrefs.getBoolean("prefInternalHidden", false)) {
			hiddenDir =android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +hiddenDir;
		} else {
			try {
				StringBuilder sB = new StringBuilder();
				// All mount strings are joined with no separator. The result is rejected in favor
				// of primary external storage if it is empty, has no slash, or contains "]". Any
				// exception also falls back. Example: a root of /storage/emulated/0 with the
				// suffix "/.mc/" gives "/storage/emulated/0/.mc/".
				String[] externals = CallRecordingsActivity.getExternalMounts();
				for (String item : externals) {
					sB.append(item);
				}
				String externalHackPath = sB.toString();
				if(externalHackPath.equals("") || !externalHackPath.contains("/") || externalHackPath.contains("]")) {
					hiddenDir =android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +hiddenDir;
				} else {
					hiddenDir =externalHackPath +hiddenDir;
				}
			}	catch (Exception exP) {
				hiddenDir =android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +hiddenDir;
			}                   	
		}       


		hideFromManagersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			// Checking the box points prefChosenDir at the hidden folder and moves recordings out
			// of chosenDir. Unchecking it restores savedDir and moves them back. The chosenDir
			// field itself is not changed here, which is why it still names the source folder for
			// the hidden transfer.
			public boolean onPreferenceClick(Preference preference) {

				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				if(hideFromManagersPref.isChecked()) { 

					currentDirectory.setText(r.getString(R.string.hidden));

					SharedPreferences.Editor editor = sharedPrefs.edit();

					editor.putString("prefChosenDir", hiddenDir);
					editor.commit();

					File hiddenDirPath = new File(hiddenDir);
					if(!hiddenDirPath.exists()){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							hiddenDirPath.mkdirs();
						} else {
							hiddenDirPath.mkdir();
						}

					}

					// getRecordings creates the folder if it is missing, so a missing folder gives
					// an empty list rather than an error.
					if(getRecordings(chosenDir).size() > 0) {
						transferRecsToHiddenDir();
					}
				} else {  
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("prefChosenDir", savedDir);
					editor.commit();

					// savedDir can carry the hidden marker, and in that case the label is shown
					// instead of the path.
					if(savedDir.contains("/.mc/")) {
						currentDirectory.setText(r.getString(R.string.hidden));
					} else {
						currentDirectory.setText(savedDir);
					}

					File savedDirPath = new File(savedDir);
					if(!savedDirPath.exists()){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							savedDirPath.mkdirs();
						} else {
							savedDirPath.mkdir();
						}

					}

					File hiddenDirPath = new File(hiddenDir);
					if(!hiddenDirPath.exists()){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							hiddenDirPath.mkdirs();
						} else {
							hiddenDirPath.mkdir();
						}

					}

					if(getRecordings(hiddenDir).size() > 0) {
						transferRecsToVisibleDir();
					}
				}

				return true;
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Keeping the screen on defaults to true when the preference has never been set.
		boolean keepScreenOn = prefs.getBoolean("prefKeepScreenOn", true);
	
		if(keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}

		// With a password stored, the password row is retitled as "change" and the flag switches
		// its click to change mode.
		boolean passSet = prefs.getBoolean("prefSetPass", false);
		if(passSet) {
			Preference passWord = findPreference("prefEditPass");
			passWord.setTitle(getResources().getString(R.string.change_password));
			changePassword = true;
		}

		// The listener is attached before loadAd, so the first load result is always seen by it.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/FALLBACK_AD_UNIT_ID");
		loadInterCallBacks();
		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest2);	

	}

	/**
	 * Attaches a listener to the current interstitial. After a failed load or after the ad is
	 * closed, the field is replaced with a new instance, and this method calls itself so the new
	 * instance gets its own listener. Every failure therefore triggers another request.
	 */
	private void loadInterCallBacks()
	{
		interstitial.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				interstitial = new InterstitialAd(CallRecorderPreference.this);
				interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
				interstitial.loadAd(new AdRequest.Builder().build());
				loadInterCallBacks();
			}
			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				interstitial = new InterstitialAd(CallRecorderPreference.this);
				interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
				loadInterCallBacks();
				interstitial.loadAd(new AdRequest.Builder().build());
			}
			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
		});
	}


	/**
	 * Returns the name of every entry in the folder, files and subfolders alike, creating the
	 * folder first if needed. listFiles returns null when the path is not a readable directory,
	 * and in that case the list is empty.
	 */
	public ArrayList<String> getRecordings(String directoryPath)
	{

		ArrayList<String> myFiles = new ArrayList<String>();
		File f = new File(directoryPath);
		if(!f.exists()){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				f.mkdirs();
			} else {
				f.mkdir();
			}

		}
		File[] files = f.listFiles();
		if(files != null) {
			if(files.length != 0) {
				for (int i = 0; i < files.length; i++){
					myFiles.add(files[i].getName());
				}
			}
		}
		return myFiles;

	}

	/**
	 * Sets chosenDir to the default recording folder: the detected external mount root, or primary
	 * external storage, followed by localRecPath. The mount checks are the same as those used for
	 * hiddenDir in onCreate.
	 */
	private void getExternal() {
		try {
			StringBuilder sB = new StringBuilder();
			String[] externals = CallRecordingsActivity.getExternalMounts();
			for (String item : externals) {
				sB.append(item);
			}
			String externalHackPath = sB.toString();
			if(externalHackPath.equals("") || !externalHackPath.contains("/") || externalHackPath.contains("]")) {
				chosenDir =android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +localRecPath;
			} else {
				chosenDir =externalHackPath +localRecPath;
			}
		}	catch (Exception exP) {
			chosenDir =android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +localRecPath;
		}  

	}

	@Override
	protected void onResume() {			
		super.onResume();
		// An interstitial is shown whenever the screen comes back to the foreground and one has
		// finished loading.
		if(interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		}	 
	} 


	@Override	
	public void onPause() {		
		super.onPause();
	}
	//this calls when we click on back button,  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

		// On Back, this shows a loaded interstitial and applies the saved language (default "en")
		// before the next screen is built. It then either closes, if opened with the "player"
		// extra, or returns to the recordings list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
			}
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String lang = pref.getString("prefLanguage", "en");
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();		
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());

			if(getIntent().hasExtra("player")) {
				this.finish();

			} else {
				Intent intent = new Intent(this, CallRecordingsActivity.class);
				startActivity(intent);
				overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right); 
				this.finish();
			}

			// finish only schedules the close, so this cleanup still runs. The order means shake
			// recording wins. Example: with shake and outgoing both stored as true, outgoing and
			// incoming are cleared and committed. The next read then sees neither enabled, so
			// shake stays on.
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean shakePrefOn = sharedPrefs.getBoolean("prefShakeRecord", false);
			if(shakePrefOn) {
				SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editPref.putBoolean("prefRecordOutgoing", false);				
				editPref.putBoolean("prefRecordIncoming", false);
				editPref.commit();
			}

			boolean manualPrefOn = sharedPrefs.getBoolean("prefRecordOutgoing", false) || sharedPrefs.getBoolean("prefRecordIncoming", false);
			if(manualPrefOn) {
				SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editPref.putBoolean("prefShakeRecord", false);	
				editPref.commit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Persists chosenDir as prefChosenDir. commit writes synchronously before returning.
	 */
	private void saveChosenDirToPreferences(){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);		
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString("prefChosenDir", chosenDir);
		editor.commit();
	}


	/**
	 * The current chosenDir is used as the default when nothing is stored. If the stored path is a
	 * hidden one, savedDir is recomputed as the default visible folder instead of being read from
	 * prefSavedDir.
	 */
	private void readChosenDirPreference(){

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		chosenDir = sharedPrefs.getString("prefChosenDir", chosenDir);

		if(!chosenDir.contains("/.mc/")) {

			savedDir = sharedPrefs.getString("prefSavedDir", chosenDir);
		} else {
			try {


				StringBuilder sB = new StringBuilder();
				String[] externals = CallRecordingsActivity.getExternalMounts();
				for (String item : externals) {
					sB.append(item);
				}
				String externalHackPath = sB.toString();
				if(externalHackPath.equals("") || !externalHackPath.contains("/") || externalHackPath.contains("]")) {
					savedDir =android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +localRecPath;
				} else {
					savedDir =externalHackPath +localRecPath;
				}
			}	catch (Exception exP) {
				savedDir =android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +localRecPath;
			}    
		}         

	}

	/**
	 * Moves recordings from chosenDir to hiddenDir on a background thread. An indeterminate
	 * progress dialog is shown while it runs. A null result means failure and an empty string
	 * means success, and each picks its own toast.
	 */
	private void transferRecsToHiddenDir() {		
		AsyncTask<String, Void, String> transferToHiddenTask = new AsyncTask<String, Void, String>(){
			ProgressDialog transferDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				transferDialog = ProgressDialog.show(CallRecorderPreference.this,
						r.getString(R.string.trans_rec_toHidden), r.getString(R.string.please_wait), true);
			}

			@Override
			protected String doInBackground(String... params) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// Stores the visible folder before moving, so unchecking the box later has a
				// folder to move the recordings back to.
				if(!chosenDir.contains("/.mc/")) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("prefSavedDir", chosenDir);
					editor.commit();
				}

				try {
					File source = new File(chosenDir);
					File dest = new File(hiddenDir);

					try {
						// copyDirectory copies the whole folder tree. The deletions below remove
						// only files whose names contain .3gp, .mp4 or .amr anywhere, so
						// "a.3gp.bak" is deleted too. Any other file stays in the source.
						FileUtils.copyDirectory(source, dest);
					} catch (IOException e) {
						e.printStackTrace();
						return null; // nothing is deleted unless the copy succeeded
					}
					File f = new File(chosenDir);
					if (f.exists()) {
						String[] files = f.list();
						for (int i = 0; i < files.length; i++) {
							if (files[i].contains(".3gp") || files[i].contains(".mp4") || files[i].contains(".amr")) {
								File file = new File(chosenDir + "/" + files[i]);
								file.delete();

							}
						}
					}
					// File.delete removes a folder only when it is empty, so the source folder
					// remains if any non-recording file was left in it.
					f.delete();

				} catch (Exception e) {
					// This also catches the case where list returns null, because the loop above
					// then throws.
					return null; //Error Copying
				}

				return "";
			}
			@Override
			protected void onPostExecute(String result) {						
				transferDialog.dismiss();


				Toast.makeText(getApplicationContext(), r.getString(result == null ? R.string.cannot_move_recs
						: R.string.success_recs_transferred), Toast.LENGTH_SHORT).show();

			}
		};
		transferToHiddenTask.execute("");
	}

	/**
	 * The reverse of transferRecsToHiddenDir: it copies hiddenDir into savedDir and then deletes
	 * the recording files from hiddenDir. It does not change prefSavedDir.
	 */
	private void transferRecsToVisibleDir() {		
		AsyncTask<String, Void, String> transferToVisibleTask = new AsyncTask<String, Void, String>(){
			ProgressDialog transferDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				transferDialog = ProgressDialog.show(CallRecorderPreference.this,
						r.getString(R.string.trans_rec_toVisible), r.getString(R.string.please_wait), true);
			}

			@Override
			protected String doInBackground(String... params) {

				try {
					File source = new File(hiddenDir);
					File dest = new File(savedDir);

					try {
						FileUtils.copyDirectory(source, dest);
					} catch (IOException e) {
						e.printStackTrace();
						return null; // nothing is deleted unless the copy succeeded
					}
					File f = new File(hiddenDir);
					if (f.exists()) {
						String[] files = f.list();
						for (int i = 0; i < files.length; i++) {
							if (files[i].contains(".3gp") || files[i].contains(".mp4") || files[i].contains(".amr")) {
								File file = new File(hiddenDir + "/" + files[i]);
								file.delete();

							}
						}
					}
					f.delete();

				} catch (Exception e) {
					return null; //Error Copying
				}

				return "";
			}
			@Override
			protected void onPostExecute(String result) {						
				// Runs on the UI thread after the background work finishes, so the dialog is
				// dismissed whether the transfer succeeded or failed.
				transferDialog.dismiss();

				Toast.makeText(getApplicationContext(), r.getString(result == null ? R.string.cannot_move_recs
						: R.string.success_recs_transferred), Toast.LENGTH_SHORT).show();

			}
		};
		transferToVisibleTask.execute("");
	}

	/**
	 * The notice shown by both contact rows. "Yes" opens an email chooser for the message/rfc822
	 * type, with the app name as the subject. If no email app can handle it, a toast is shown
	 * instead of a crash.
	 */
	private void showContactDialog() {
		AlertDialog.Builder d = new AlertDialog.Builder(CallRecorderPreference.this);
		d.setTitle("Notice!");
		d.setMessage("Due to Google play policies, contacts names & numbers can't be labeled anymore. Contact us? ");    				
		d.setPositiveButton(r.getString(R.string.yes), new Dialog.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_TEXT, "I'd like to unlock all features of Automatic Call Recorder");
				i.setType("message/rfc822");
				try
				{
					startActivity(Intent.createChooser(i, "About Automatic Call Recorder"));
				}
				catch (android.content.ActivityNotFoundException e)
				{
					Toast.makeText(getApplicationContext(), "No email client", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The "No" handler does nothing. The dialog closes on its own when either button is
		// pressed.
		d.setNegativeButton(r.getString(R.string.no), new Dialog.OnClickListener() 
		{	
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		d.show();
	}	
}
