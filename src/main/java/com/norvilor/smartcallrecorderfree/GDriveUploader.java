/*
 * Lets the user upload call recordings to Google Drive from a screen with sign-in, upload, backup
 * and cancel buttons, plus auto-save and Wi-Fi-only checkboxes kept in default shared preferences.
 * onCreate resolves the recordings directory, then fills recList (names) and filePaths (full
 * paths) from the launching intent or from the whole directory. onResume connects the
 * GoogleApiClient. The upload button either creates a Drive folder through createFolderCallback or
 * reuses the stored folder id, after which contentsResult hands fresh Drive contents to
 * uploadRecs. Each upload's onPostExecute advances currentIndex and requests new contents, so
 * files go up strictly one at a time until recList is exhausted.
 */
package com.norvilor.smartcallrecorderfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class GDriveUploader extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener{

    /**
     * Built once in onResume and reconnected on every resume, then disconnected in onPause, so
     * Drive calls only work while the activity is in the foreground.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Full-screen ad loaded in onCreate and shown on a later resume only if loading has finished
     * by then.
     */
    private InterstitialAd interstitial;
    /**
     * folderId is the string form of the target Drive folder kept under "prefFolderId"; fileType
     * is the extension that becomes the upload MIME type "audio/" + fileType.
     */
    private String folderId, fileType;
    private Button backup;
    CheckBox autoSave, wifi;
    /**
     * Passed to startResolutionForResult so onActivityResult can recognise the return from the
     * connection resolution.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1;
    /**
     * Drive folder that receives uploads; set by createFolderCallback or decoded from the stored
     * preference before any contents are requested.
     */
    DriveId dFolderId;
    private Resources resources;
    Button submit, cancel;
    /**
     * recordingPath is the absolute recordings directory; localRecPath is the relative part
     * appended to the chosen storage root.
     */
    String recordingPath = "", localRecPath;
    /**
     * recList holds file names, used as Drive titles, and filePaths the matching absolute paths;
     * entry i of each must describe the same file because uploadRecs reads both at currentIndex.
     */
    ArrayList<String> recList, filePaths;
    private ProgressDialog progDialog;
    /**
     * writtenAllFiles becomes true after the last file's round and then stops the upload button
     * from starting again; selectiveUploads is true when the intent named specific files.
     */
    private boolean writtenAllFiles, selectiveUploads;
    /**
     * Position in recList of the file being uploaded; reset to 0 once the chain ends.
     */
    private int currentIndex;
    /**
     * Kept so finishUp can cancel an upload that is still running.
     */
    private AsyncTask<String, Void, String> uploadRecsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity
        setContentView(R.layout.gdrive_uploader);

        interstitial = new InterstitialAd(GDriveUploader.this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest2 = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest2);


        AdView adView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

        resources = getResources();
        // On KitKat and later the path is placed under the app's own /Android/data/<package>
        // directory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            localRecPath = "/Android/data/" + getPackageName() + resources.getString(R.string.local_rec_path_huh);
        } else{
            localRecPath = resources.getString(R.string.local_rec_path_huh);
        }

        // Must precede getFilePaths, which builds every path from recordingPath.
        getExternal();

        currentIndex = 0;
        writtenAllFiles = false;
        // getFilePaths only appends, so the list has to exist first.
        filePaths = new ArrayList<String>();
        getFilePaths();

        autoSave = (CheckBox) findViewById(R.id.auto_save);
        wifi = (CheckBox) findViewById(R.id.wifi_only);
        // The checkboxes must be found before readPreferencesAndSet sets their state.
        readPreferencesAndSet();

        cancel = (Button) findViewById(R.id.cancel);
        submit = (Button) findViewById(R.id.auth_button);
        backup = (Button) findViewById(R.id.backup);
        // All five views share this activity's onClick, which dispatches by view id.
        submit.setOnClickListener(this);
        backup.setOnClickListener(this);
        cancel.setOnClickListener(this);
        autoSave.setOnClickListener(this);
        wifi.setOnClickListener(this);
    }

    /**
     * Concatenates every entry from CallRecordingsActivity.getExternalMounts() and uses the result
     * as the storage root only if it is non-empty, contains a slash and has no "]"; otherwise, or
     * if anything throws, the primary external storage directory is used. Example: a single mount
     * "/storage/sdcard1" gives "/storage/sdcard1" + localRecPath.
     */
    private void getExternal(){
        try{
            StringBuilder sB = new StringBuilder();
            for(String s : CallRecordingsActivity.getExternalMounts()){
                sB.append(s);
            }

            String externalHackPath = sB.toString();

            if(!externalHackPath.equals("") && externalHackPath.contains("/") &&
                    !externalHackPath.contains("]")){
                recordingPath = externalHackPath + localRecPath;
            } else{
                recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        localRecPath;
            }
        } catch(Exception e){
            recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    localRecPath;
        }
    }

    /**
     * Maps the stored "prefFileType" choice to an extension: "0" (the default) to 3gp, "1" to mp4,
     * "2" to amr; any other stored value is kept as is and becomes the MIME suffix. It also keeps
     * the screen on while this activity is shown and restores both checkboxes, unchecked by
     * default.
     */
    private void readPreferencesAndSet(){
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        fileType = sharedPrefs.getString("prefFileType", "0");
        if(fileType.equals("0")){
            fileType = "3gp";
        } else if(fileType.equals("1")){
            fileType = "mp4";
        } else if(fileType.equals("2")){
            fileType = "amr";
        }

        autoSave.setChecked(sharedPrefs.getBoolean("prefAutoSaveCloudDrive", false));
        wifi.setChecked(sharedPrefs.getBoolean("prefWifiOnlyDrive", false));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The ad is shown only when the load started in onCreate has completed; otherwise this
        // resume shows nothing.
        if(interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }


        if(mGoogleApiClient == null){
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Called on every resume; the outcome arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        // Pairs with the connect in onResume.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                // After the user completes the resolution, RESULT_OK triggers a new connection
                // attempt; any other result leaves the client disconnected.
                if (resultCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Without a resolution Play Services shows its own error dialog; with one, the system UI
        // is launched and its result comes back to onActivityResult under REQUEST_CODE_RESOLUTION.
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }
        try {
            result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Labels the upload button with the count of chosen files, for example 3 between the
        // upload and selected-recordings strings when recList holds three names.
        if(selectiveUploads){
            submit.setText(resources.getString(R.string.upload) + " " +
                    recList.size() + " " +
                    resources.getString(R.string.selected_recordings));
        } else {
            submit.setText(resources.getString(R.string.upload_recs_drive));
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Handles folder creation for both the upload button and backup. On failure it asks again for
     * a root folder titled with the app name, using this same callback, so it keeps retrying. On
     * success it saves the folder id under "prefFolderId", so later uploads reuse it, and requests
     * new contents, handing control to contentsResult.
     */
    final ResultCallback<DriveFolder.DriveFolderResult> createFolderCallback = new
                                                    ResultCallback<DriveFolder.DriveFolderResult>() {
                    @Override
                    public void onResult(DriveFolder.DriveFolderResult result) {
                        if (!result.getStatus().isSuccess()) {
                            MetadataChangeSet changeSet = new
                                    MetadataChangeSet.Builder()
                                    .setTitle(resources.getString(R.string.app_name))
                                    .build();
                            // create the same again
                            Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder
                                    (mGoogleApiClient, changeSet)
                                    .setResultCallback(createFolderCallback);
                        } else {
                            dFolderId = result.getDriveFolder().getDriveId();
                            // This string is what onClick later passes to
                            // DriveId.decodeFromString.
                            folderId = String.valueOf(dFolderId);
                            SharedPreferences.Editor sharedPrefsEd =
                                    PreferenceManager.getDefaultSharedPreferences(
                                            getApplicationContext()).edit();
                            sharedPrefsEd.putString("prefFolderId", folderId);
                            // commit writes synchronously, so the id is stored before the first
                            // upload round begins.
                            sharedPrefsEd.commit();

                            Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                    .setResultCallback(contentsResult);
                        }
                    }
                };

    // Create a new file and write it to Drive.
    private final ResultCallback<DriveApi.DriveContentsResult> contentsResult = new ResultCallback<DriveApi.DriveContentsResult>() {

        // Entry point of every upload round: reached once after the folder is known and again from
        // onPostExecute for each next file, so each file gets its own contents object.
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            // Only upload when new contents were created and there is something to upload.
            if (result.getStatus().isSuccess() && recList != null && recList.size() != 0) {
                uploadRecs(result);
            }
        }
    };

    /**
     * A failed createFile shows a toast; a success is announced only once writtenAllFiles has been
     * set by the last round's onPostExecute, so earlier successes stay silent.
     */
    final private ResultCallback<DriveFolder.DriveFileResult> createFilesCallback = new
                                                   ResultCallback<DriveFolder.DriveFileResult>() {
                    @Override
                    public void onResult(DriveFolder.DriveFileResult result) {
                        if (!result.getStatus().isSuccess()) {
                            showMessage(resources.getString(R.string.cannot_upload));
                            return;
                        } else {
                            if (writtenAllFiles) {
                                showMessage(resources.getString(R.string.rec_uploaded));
                            }
                        }
                    }
                };

    /**
     * Checks three sources in order: a "playlist" string-list extra, a single "file" extra, or the
     * listing of recordingPath. The first two set selectiveUploads. The directory case creates the
     * directory when missing (mkdirs on KitKat and later, mkdir before), drops names containing
     * ".nomedia" and clears selectiveUploads; if the listing is null, recList stays null and
     * filePaths empty. Example: playlist ["a.3gp"] gives filePaths [recordingPath + "/a.3gp"].
     */
    private void getFilePaths(){
        Intent in = getIntent();
        if(in.hasExtra("playlist")){
            selectiveUploads = true;
            recList = in.getStringArrayListExtra("playlist");

            for(int i = 0; i < recList.size(); i++){
                filePaths.add(recordingPath + "/" + recList.get(i));
            }

        } else if(in.hasExtra("file")){
            selectiveUploads = true;
            recList = new ArrayList<String>();
            recList.add(in.getStringExtra("file"));

            for(int i = 0; i < recList.size(); i++){
                filePaths.add(recordingPath + "/" + recList.get(i));
            }
        } else{
            File f = new File(recordingPath);
            if(f!=null && !f.exists()){
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
                    f.mkdirs();
                } else{
                    f.mkdir();
                }

            }
            String[] files = f.list();
            if(files != null){
                recList = new ArrayList<String>(Arrays.asList(files));
                //remove unwanted
                for(int i = 0; i < recList.size(); i++){
                    if(recList.get(i).contains(".nomedia")){
                        recList.remove(i);
                    }
                }

                for(int i = 0; i < recList.size(); i++){
                    filePaths.add(recordingPath + "/" + recList.get(i));
                }

                selectiveUploads = false;
            }
        }
    }

    /**
     * Uploads the file at currentIndex into the contents carried by result. The background step
     * reads the whole file into memory, writes it to the contents' output stream and creates a
     * file in dFolderId titled with the name and typed "audio/" + fileType. It returns null when
     * the file cannot be read and "" once createFile has been submitted; the Drive outcome arrives
     * later in createFilesCallback.
     */
    private void uploadRecs(final DriveApi.DriveContentsResult result){
        //lets do this code in background guys
          uploadRecsTask = (new AsyncTask<String, Void, String>() {
                                      @Override
                                      protected void onPreExecute() {
                                          super.onPreExecute();
                                          // Replaces any dialog left open by onClick or the
                                          // previous round.
                                          if(progDialog != null && progDialog.isShowing()) {
                                              progDialog.dismiss();
                                          }
                                          progDialog = ProgressDialog.show(GDriveUploader.this,
                                                  resources.getString(R.string.uploading),
                                                  resources.getString(R.string.please_wait), true);
                                          progDialog.setCancelable(true);
                                      }

                                      @Override
                                      protected String doInBackground(String... params) {

                                          OutputStream outputStream = result.getDriveContents().getOutputStream();
                                          ByteArrayOutputStream audioStream = new
                                                  ByteArrayOutputStream();

                                          // Create a change set from the initial metadata.
                                          MetadataChangeSet changeSet = new
                                                  MetadataChangeSet.Builder()
                                                  .setTitle(recList.get(currentIndex))
                                                  .setMimeType("audio/" + fileType)
                                                  .build();

                                          //readin the audio file and write to a outputstream
                                          File file = new File(filePaths.get(currentIndex));
                                          InputStream in = null;
                                          try {
                                              in = new FileInputStream(file);
                                          } catch (FileNotFoundException e) {
                                              e.printStackTrace();
                                              return null; // nothing is uploaded for a recording that can't be read
                                          }
                                          int audioByte;
                                          try {
                                              // Copies one byte at a time, so the whole recording
                                              // sits in memory before being written.
                                              while ((audioByte = in.read()) != -1) {
                                                  audioStream.write(audioByte);
                                              }

                                              in.close();

                                          } catch (Exception e) {
                                              return null;
                                          }

                                          try {
                                              // A write failure is only logged; the Drive file is
                                              // still created with whatever was written.
                                              outputStream.write(audioStream.toByteArray());
                                          } catch (IOException e1) {
                                              e1.printStackTrace();
                                          }
                                          //write the contents back to drive
                                          DriveFolder folder = Drive.DriveApi.getFolder(
                                                  mGoogleApiClient, dFolderId);
                                          // createFile is asynchronous, so "" means submitted, not
                                          // finished.
                                          folder.createFile(mGoogleApiClient, changeSet, result.getDriveContents())
                                                  .setResultCallback(createFilesCallback);
                                          return "";
                                      }

                                      @Override
                                      protected void onPostExecute(String string){
                                          // An unreadable file shows a toast but the chain still
                                          // moves on to the next name. Example with three names:
                                          // after the round at index 2, currentIndex becomes 3,
                                          // which is not below 3, so writtenAllFiles is set and
                                          // the index returns to 0.
                                          progDialog.dismiss();
                                          if(string == null) {
                                              showMessage(resources.getString(R.string.cannot_upload));
                                          }
                                          currentIndex++;
                                          if(currentIndex < recList.size()) {
                                              Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                                      .setResultCallback(contentsResult);
                                          } else{
                                              writtenAllFiles = true;
                                              currentIndex = 0;
                                          }
                                      }
                                  }
          );

        // The argument is ignored by doInBackground.
        uploadRecsTask.execute("");
    }

    /**
     * Cancels the task only while it is running, allowing interruption; a cancelled AsyncTask
     * skips onPostExecute, so no further rounds are requested before the activity closes.
     */
    private void finishUp(){
        if(uploadRecsTask != null && uploadRecsTask.getStatus() == AsyncTask.Status.RUNNING){
            uploadRecsTask.cancel(true);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs finishUp and then the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishUp();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each checkbox stores its new state at once under the same key readPreferencesAndSet
        // reads.
        if(v.getId() == R.id.auto_save){
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor sharedPrefsEd = sharedPrefs.edit();
            //store auto save preferences
            sharedPrefsEd.putBoolean("prefAutoSaveCloudDrive", autoSave.isChecked());
            sharedPrefsEd.commit();
        } else if(v.getId() == R.id.wifi_only){
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor sharedPrefsEd = sharedPrefs.edit();
            //store wifi only preference
            sharedPrefsEd.putBoolean("prefWifiOnlyDrive", wifi.isChecked());
            sharedPrefsEd.commit();
        } else if(v.getId() == R.id.auth_button){
            // When disconnected, a tap only starts a connection and the user taps again after
            // onConnected. When connected and not finished, it uses the stored folder or creates
            // one. After all files are written it only repeats the success message.
            if(!mGoogleApiClient.isConnected()){
                mGoogleApiClient.connect();
            } else if((!writtenAllFiles) && mGoogleApiClient.isConnected()) {
                // Dismissed by uploadRecs' onPreExecute before the uploading dialog appears.
                progDialog = ProgressDialog.show(this, resources.getString(R.string.please_wait),
                        "", true);
                progDialog.setCancelable(true);

                folderId = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("prefFolderId", "tweaaa");

                // "tweaaa" is the default returned when no folder id is stored, so this branch
                // runs on first use or after the preference is cleared.
                if(folderId.equals("tweaaa")){
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(resources.getString(R.string.app_name))
                            .build();
                    Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder
                            (mGoogleApiClient, changeSet).setResultCallback(createFolderCallback);
                } else {
                    // Turns the stored string back into a DriveId before contents are requested,
                    // since uploadRecs writes into dFolderId.
                    dFolderId = DriveId.decodeFromString(folderId);
                    Drive.DriveApi.newDriveContents(mGoogleApiClient)
                            .setResultCallback(contentsResult);
                }
            } else if(writtenAllFiles){
                showMessage(resources.getString(R.string.rec_uploaded));
            }
        } else if(v.getId() == R.id.backup){
            // Backup needs a live connection; otherwise the user is asked to sign in.
            if(mGoogleApiClient.isConnected()){
                backupRecs();
            } else{
                showMessage(resources.getString(R.string.sign_in));
            }
        } else if(v.getId() == R.id.cancel){
            finishUp();
        }

    }

    /**
     * Asks for confirmation, then, if the current list came from the intent, rebuilds recList and
     * filePaths from the full directory so the backup covers every recording. It then creates a
     * root folder titled with the app name, the backup string and the current day-month-year with
     * 12-hour time and AM/PM marker. createFolderCallback saves that folder as the default, so
     * later uploads also go into it, and starts the same upload chain.
     */
    private void backupRecs(){
        AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setTitle(resources.getString(R.string.backup_recs));
		d.setMessage(resources.getString(R.string.backup_confirm));
		d.setPositiveButton(resources.getString(R.string.backup),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        if(selectiveUploads){
                            filePaths.clear();
                            File f = new File(recordingPath);
                            if(f!=null && !f.exists()){
                                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
                                    f.mkdirs();
                                } else{
                                    f.mkdir();
                                }

                            }
                            String[] files = f.list();
                            if(files == null){
                                // A null listing ends the backup before any dialog or folder is
                                // created.
                                return;
                            }
                            recList = new ArrayList<String>(Arrays.asList(files));
                            //remove unwanted
                            for(int i = 0; i < recList.size(); i++){
                                if(recList.get(i).contains(".nomedia")){
                                    recList.remove(i);
                                }
                            }

                            for(int i = 0; i < recList.size(); i++){
                                filePaths.add(recordingPath + "/" + recList.get(i));
                            }
                        }
                        progDialog = ProgressDialog.show(GDriveUploader.this, resources.getString(R.string.please_wait),
                                "", true);
                        progDialog.setCancelable(true);

                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(resources.getString(R.string.app_name) + " " +
                                        resources.getString(R.string.backup) + " " +
                                        DateFormat.format("dd-MM-yyyy hh:mm:aa", new Date()))
                                .build();

                        Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder
                                (mGoogleApiClient, changeSet).setResultCallback(createFolderCallback);
					}
				});
		// The negative button only lets the dialog dismiss itself.
		d.setNegativeButton(resources.getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		d.show();
    }
}
