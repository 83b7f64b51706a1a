package com.norvilor.smartcallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Holds the state of one call recording from startRecording to stopRecording. isRecording guards
 * both, so a second start while recording does not build a new recorder, and a stop without a
 * successful start does nothing.
 */
public class CallRecorder {
	MediaRecorder recorder;
	File audioFile;
	CharSequence formattedStartTime;
	Date startTime;
	Long startTimeInMilli;
    Long recordingDuration;

    boolean autoSave,autoSaveDrive,wifiOnly,wifiOnlyDrive;
    boolean insertIntoMedia;
    String number;
    
    int deviceCallVol = -1;
    boolean shouldVibrate = true;
    boolean increaseVolume = true;

    boolean isRecording = false;

    String audioSource = "1";
	String fileFormat = ".3gp";
    String encodingType = "2";
	String storeLoc = "";
	String tempFileName = "";
	String finalFileName = "";
    String contactName = "";
	String filetype = "0";
    String localRecPath;

    static final int NOTIFY_ID = 1100;
    /**
     * Shared across instances so the start and stop of different calls agree on what is shown
     * under NOTIFY_ID. notiStartedStatus is false while the "recording" notification is showing.
     * notiCompletedStatus is false while the "saved" notification is showing.
     */
    static boolean notiStartedStatus = true;
    static boolean notiCompletedStatus = true;
    boolean notification;
    AudioManager audioManager;
    File to;
    boolean speakerOn;
    static NotificationManager mNManager;
    Notification msg;
    File path;
    
    /**
     * Sets storeLoc from the joined external mounts. It is used only if the result is non-empty,
     * contains "/" and has no "]". Otherwise, or on any exception, primary external storage is
     * used.
     */
    private void getExternal(Context context) {

    	try {
			StringBuilder sb = new StringBuilder();
			for (String s : CallRecordingsActivity.getExternalMounts()) {
			    sb.append(s);
			}
			final String out = sb.toString();
			if (!out.equals("")
					&& out.contains("/")
					&& !out.contains("]"))
				storeLoc = out + localRecPath; // new external path
			else {
				storeLoc = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + localRecPath;
			}
		} catch (Exception e) {
			storeLoc = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + localRecPath;
		}
    }

    // if Android 4.4
    @SuppressLint("NewApi")
	public void startRecording(String incomingNumber, Date date, Context context, String direction){
        // On KitKat and above, recordings go under this app's own Android/data folder. Below
        // KitKat, the resource path alone is appended to the storage root.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            localRecPath = "/Android/data/" + context.getPackageName() + context.getResources().getString(R.string.local_rec_path_huh);
        else{
            localRecPath = context.getResources().getString(R.string.local_rec_path_huh);
        } // if it's below KitKat

        getExternal(context); // get external storage

        // load user preferences
        loadUserSettings(context);

        // check for options set by user
        try {
        // The audio manager is fetched only when the speaker or volume option needs it. Failures
        // in these extras are ignored so recording still starts.
        if(speakerOn | increaseVolume) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); //initialize audioManager
        if(shouldVibrate){
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150); // vibrate phone
        }
        if(speakerOn) audioManager.setSpeakerphoneOn(true); // set speaker on
        // deviceCallVol stays -1 unless saved here, and stopRecording restores the volume only
        // when it is not -1. A second start while recording keeps the volume saved by the first.
        if(increaseVolume && !isRecording){
            // save device volume, so we can revert back to it when call is over
            deviceCallVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // maximize volume
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        }
        }catch(Exception ignored){}

        // whether to notify user or not
        if(notification){
        	mNManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            msg = new Notification(R.drawable.ic_launcher,"",System.currentTimeMillis());
        }

        path = new File(storeLoc);

        // check if storage path exists, if not, create it
        if(!path.exists()){
            // mkdirs is used on KitKat and above because the Android/data/<package> path may need
            // several levels created. mkdir creates only the last folder.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				path.mkdirs(); // create folder(s)
			else 
				path.mkdir();
        }
        
        if(!isRecording) {

            // initialize recorder
            recorder = new MediaRecorder();
            
            number = incomingNumber;
            startTime = date;
            startTimeInMilli = System.currentTimeMillis();
            
            // Unknown values set no source.
            if(audioSource.equals("0"))
            	recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // microphone
        	else if(audioSource.equals("1")){
        		recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL); // call
        	}else if(audioSource.equals("2")){
        		recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK); // voice uplink
        	}else if(audioSource.equals("3")){
        		recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK); // voice downlink
        	}else if(audioSource.equals("4")){
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION); // voice communication
        	}


            if(filetype.equals("0")){
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                fileFormat = ".3gp";
            }else if(filetype.equals("1")){
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                fileFormat = ".mp4";
            }else if(filetype.equals("2")){
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                fileFormat = ".amr";
            }


            // verify if we can create our recording with given settings without errors
            try {
                // If the chosen encoder is rejected, AMR_NB is tried. If that also throws
                // IllegalStateException, the recorder keeps its default.
                if(encodingType.equals("0")){
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }else if(encodingType.equals("1")){
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                }else if(encodingType.equals("2")){
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                }
            } catch( Exception e ) {
                try{
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // default encoding
                }catch(IllegalStateException ignored){}
            }

            // if user's device supports it, set AudioEncodingBitRate(320000) and AudioSamplingRate(44100) for some improved  audio quality (especially stereo),
            // code wrapped in try/catch block just in case device does not support AudioEncodingBitRate(320000) and AudioSamplingRate(44100)
            try {
                recorder.setAudioEncodingBitRate(320000);
                recorder.setAudioSamplingRate(44100);
            }catch(Exception ignored){};

            // set temporary filename to store recorded call
            formattedStartTime = DateFormat.format("dd-MM-yyyy hh:mm:aa", date);
			// Colons are replaced because file names on shared storage cannot hold them. For
			// example, 09:07 becomes 09-07.
			formattedStartTime = formattedStartTime.toString().replaceAll(":", "-");
			tempFileName = direction + " " + context.getResources().getString(R.string.time_stamp)  + formattedStartTime
					+ fileFormat;
			
        	try {
        		// createTempFile inserts generated digits between prefix and suffix to keep the
        		// name unique. Because the prefix already ends in fileFormat, the extension
        		// appears twice in the temp name. stopRecording renames the file later.
        		audioFile = File.createTempFile(tempFileName, fileFormat, path);
        	}catch (IOException e) {
        		// fall back to the default external storage path
        		storeLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + localRecPath;
    			path = new File(storeLoc);

    			// check if storage directory has changed before creating file
    			if(!path.exists()){
    				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    					path.mkdirs(); // create folder(s)
    				else 
    					path.mkdir();
    			}
    			
    			// recreate audioFile
    			try {
    				audioFile = File.createTempFile(tempFileName, fileFormat, path);
    			}catch(IOException e2){
    				//still can't write data
    				throw new RuntimeException("Oops!, Couldn't create recording audio file", e);
    			}

    			// remember the fallback directory
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The fallback folder is saved as the chosen directory, so later recordings start
				// there instead of failing again on the original location.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("prefChosenDir", storeLoc);
				editor.putString("prefSavedDir", storeLoc);
				editor.putBoolean("prefInternalHidden", true);
				editor.commit();
        	}

            // if audio file wasn't created, retry in the default external storage path
            if(!audioFile.exists()){
            	// check if storage path can be accessed still
            	storeLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + localRecPath;
				// Reached when no exception was thrown but the file is still missing. The same
				// fallback to primary external storage is tried once more.
				path = new File(storeLoc);
				
				// check if storage directory has changed before creating file
				if(!path.exists()){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						path.mkdirs(); // create folder(s)
					else 
						path.mkdir();
				}
				
				try {
    				audioFile = File.createTempFile(tempFileName, fileFormat, path);
    			}catch(IOException e){
    				//still can't write data
    				throw new RuntimeException("Hmmm!, Couldn't create recording audio file", e);
    			}

				// remember the fallback directory
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("prefChosenDir", storeLoc);
				editor.putString("prefSavedDir", storeLoc);
				editor.putBoolean("prefInternalHidden", true);
				editor.commit();
            }

            recorder.setOutputFile(audioFile.getAbsolutePath());


            // make call if everything checks out
            try {
                // MediaRecorder must be configured in this order: source, output format, encoder,
                // bit rate and sampling rate, output file, then prepare and start. Calling a
                // setter out of order throws IllegalStateException.
                recorder.prepare(); // prep recorder for recording
                recorder.start(); // start recording

                isRecording = true; // flag as recording

				// notify user
				if(notification){
                    // A leftover "saved" notification from an earlier call is removed before the
                    // "recording" one is posted under the same id.
                    if(!notiCompletedStatus){
                        mNManager.cancel(NOTIFY_ID); // remove recorded notification
                        notiCompletedStatus = true;
                    }

					// Guarded so the "recording" notification is posted once, until stopRecording
					// cancels it and resets the flag.
					if(notiStartedStatus){
						showNotification(direction, context, true, ""); //start recording notification
						notiStartedStatus = false;
					}
				}

            // if call recording cannot be made, revert back to something that can be made
            }catch(Exception e) {

                // remove recording, since it failed to initialize properly
                // Start failed with the chosen settings. The temp file is removed, and the saved
                // audio source is switched to microphone so later calls start with it.
                try {
                    audioFile.delete();
                }catch (Exception ignored){}

                // grab user preferences
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                // modify user preference for audio source in our phone's settings
                if(!audioSource.equals("0")){
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("prefAudioSource", "0");// set the settings value for audio source to microphone
                    editor.commit();
                }

            	// A fresh recorder is needed because the failed one is in an error state, so that one
            	// is released. The retry always uses microphone and 3GP, whatever the user chose.
            	recorder.release();
            	recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // microphone
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); //3gp
                fileFormat = ".3gp";

                // verify if we can create our recording with given settings without errors
                try {
                    if(encodingType.equals("0")){
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    }else if(encodingType.equals("1")){
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                    }else if(encodingType.equals("2")){
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    }
                } catch( Exception e1) {
                    try{
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // default encoding
                    }catch(IllegalStateException ignored){}
                }

                // if user's device supports it, set AudioEncodingBitRate(320000) and AudioSamplingRate(44100) for some improved  audio quality (especially stereo),
                // code wrapped in try/catch block just in case device does not support AudioEncodingBitRate(320000) and AudioSamplingRate(44100)
                try {
                    recorder.setAudioEncodingBitRate(320000);
                    recorder.setAudioSamplingRate(44100);
                }catch(Exception ignored){};

                try {
                    audioFile = File.createTempFile(tempFileName, fileFormat, path);
                } catch (IOException e1) {
                    // something went wrong... DAMMIT!
                    throw new RuntimeException("Aaww!, Couldn't create recording audio file", e);
                }

                recorder.setOutputFile(audioFile.getAbsolutePath());

                // make call if everything checks out
                try {
                    recorder.prepare(); // prep recorder for recording
                    recorder.start(); // start recording

                    // If this retry also fails, isRecording stays false, so stopRecording will do
                    // nothing for this call: the recorder, the empty file and the call extras are
                    // dealt with here instead.
                    isRecording = true; // flag as recording

                    // notify user
                    if(notification){
                        if(!notiCompletedStatus){
                            mNManager.cancel(NOTIFY_ID); // remove recorded notification
                            notiCompletedStatus = true;
                        }

                        if(notiStartedStatus){
                            showNotification(direction, context, true, ""); //started recording notification
                            notiStartedStatus = false;
                        }
                    }

                }catch (Exception e1){
                    recorder.release();
                    audioFile.delete();
                    try{
                        if(speakerOn && audioManager != null) audioManager.setSpeakerphoneOn(false); // turn off speaker
                        if(increaseVolume && audioManager != null && deviceCallVol != -1){
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, deviceCallVol, 0);
                        }
                    }catch(Exception ignored){}
                }
            }
        }// 'if(recording)' block
    }
    
    // stop recording call that's in progress
    public void stopRecording(String direction, Context context){
        if(isRecording){
            // Reached only after start succeeded. MediaRecorder.stop throws a RuntimeException if
            // no audio data was captured; the file is then no recording and is dropped.
            try{
                recorder.stop(); // stop recording
            }catch(RuntimeException e){
                audioFile.delete();
            }
            recorder.release(); // release recorder from memory
            
            try{
            	if(shouldVibrate){
            		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150); // vibrate phone
            	}
            	// Speaker and volume are reverted only if audioManager was obtained at start. Any
            	// failure is ignored so the file is still renamed.
            	if(speakerOn && audioManager != null) audioManager.setSpeakerphoneOn(false); // turn off speaker
            	if(increaseVolume && audioManager != null && deviceCallVol != -1){
            		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, deviceCallVol, 0);
            	}
            }catch(Exception ignored){}



            //subtract starttime from endtime
            recordingDuration = System.currentTimeMillis() - startTimeInMilli;

            //now return recordingDuration in human readable format
			String duration = millToHumanReadableDuration(recordingDuration);

			// Rebuilt from the saved startTime with the same pattern, so the final name carries
			// the same time stamp as the temp name.
			CharSequence formattedStartTime = DateFormat.format("dd-MM-yyyy hh:mm:aa", this.startTime);
			formattedStartTime = formattedStartTime.toString().replaceAll(":", "-");

            File from = audioFile;

            // format file name properly
            finalFileName = direction + " " + context.getResources().getString(R.string.time_stamp) + formattedStartTime
            		+ context.getResources().getString(R.string.duration) + " " + duration
        			+ fileFormat;

            // give call recording it's new name
            to = new File(storeLoc, finalFileName);

            // rename file, leaving it's temporary filename
            try{
            	from.renameTo(to);// rename file to proper filename
            }catch(Exception e){
            	// deleting file with temporary filename, this recording will now be an orphan :(
            	try{
            		to.delete(); // delete new file, since we couldn't write to old file
            	}catch(Exception ignored){}
            	try{
            		from.delete(); // delete old file, since we couldn't write to it
            	}catch(Exception ignored){}
            }
            

            // check file size
        	try {
        		// Integer division, so anything under 2048 bytes is deleted. For example, 2047
        		// bytes gives 1 and is deleted, while 2048 bytes gives 2 and is kept. A file that
        		// does not exist has length 0 and is also dropped.
        		if(to.length() / 1024 <= 1){ // check to make sure recording is > 1KB before saving it
        			to.delete(); // delete file
        			// The "recording" notification is cleared even when the file is discarded, so
        			// it does not outlive the call.
        			if(notification && !notiStartedStatus){
        				mNManager.cancel(NOTIFY_ID); // remove start recording notification
        				notiStartedStatus = true;
        			}
        			
        		}else{
        			if(notification){
        				if(!notiStartedStatus){
        					mNManager.cancel(NOTIFY_ID); // remove start recording notification
        					notiStartedStatus = true;
        				}
        				// When contactName is empty, the completed message shows the number
        				// instead.
        				if(notiCompletedStatus){
        					showNotification(direction, context, false, contactName.equals("") ? 
        							" " + context.getResources().getString(R.string.with) + " " + number + " " : " " //when no contact name is found, show number
        									+ context.getResources().getString(R.string.with) + " " + contactName + " "); //when contact name is found
        					notiCompletedStatus = false;
        				}
        			}


        			// check if we have an active Internet connection, if so, init cloud upload
        			if(netConnected(context)){
        				// Dropbox and Drive uploads are decided separately. Each has its own
        				// Wi-Fi-only setting, and both need an active connection.
        				if(autoSave){
        					// check if we want to only autosave on wifi
        					if(wifiOnly){
        						// check if we are on wiFi
        						if(connectedToWifiOnly(context)){
        							try {
		        						startDropboxService(context);
	    							}catch(Exception e){}
        						}
        					}else{
        						try {
            						startDropboxService(context);
        						}catch(Exception e){
        							
        						}
        					}
        				}
        				
        				if(autoSaveDrive){
        					// check if we want to only autosave on wifi
        					if(wifiOnlyDrive){
        						// check if we are on wiFi
        						if(connectedToWifiOnly(context)){
        							// user selected Google autoSave option
        							startDriveService(context);
        						}
        					}else{
        						// user selected Google autoSave option
        						startDriveService(context);
        					}
        				}
        				
        			}
        		}
			} catch (Exception e1) {
				
			}

            // Failures in the size check and uploads are swallowed above, so the flag is always
            // reset once stop succeeds.
            isRecording = false; //set recording flag to false


            // insert call recording details into media store
            if(insertIntoMedia){
                // Registers the renamed file's path in the external audio media store.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, finalFileName);
                values.put(MediaStore.Audio.Media.DATE_ADDED, Long.valueOf(System.currentTimeMillis() / 1000)); // in seconds
                values.put(MediaStore.Audio.Media.DATA, to.getAbsolutePath());

                context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }

            
        }
    }

		/**
		 * The Dropbox service receives only the full file path. The Drive service below also gets
		 * the file name and extension.
		 */
		private void startDropboxService(Context context) {
			try{
			// set file path of file we want to save to dropbox
			Intent upload = new Intent(context, AutoSaveDropboxService.class);
			upload.putExtra("filePath", to.getAbsolutePath());// plugin variable here
			context.startService(upload);
			}catch(Exception e){}
		}

		private void startDriveService(Context context) {
			try{
				// send file to GoogleDrive
				Intent upload = new Intent(context, AutoSaveDriveService.class);
				upload.putExtra("fileName", finalFileName);// plugin variable here
				upload.putExtra("filePath", to.getAbsolutePath());// plugin variable here
				upload.putExtra("fileFormat", fileFormat);// plugin variable here
				context.startService(upload);
			}catch(Exception e){}
        }

		// returns true if connected to internet and false otherwise
		private boolean netConnected(Context context) {

        	// True when any network is active and connected, whatever its type.
        	ConnectivityManager conMgr = (ConnectivityManager) context
        			.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        	if (activeNetwork != null && activeNetwork.isConnected()) {
        		return true;
        	} else {
        		return false;
        	}
        	
        }

        // provided a long duration, convert it to human readable format
        private String millToHumanReadableDuration(long toBeParsed){

        	String duration = "";

            // Splits milliseconds into hours, minutes and seconds. For example, 3,725,000 ms gives
            // 1 hour, 2 minutes and 5 seconds.
            int hours = (int) (toBeParsed / (1000*60*60));
            int minutes = (int) (toBeParsed % (1000*60*60)) / (1000*60);
            int seconds = (int) ( (toBeParsed % (1000*60*60)) % (1000*60) / 1000);

            if(hours > 0){
                duration = hours + "hr,";
            }

            String secs;

            if(seconds < 10){
                secs = "0" + seconds;
            }else{
                secs = "" + seconds;
            }

            if(minutes == 0){
            	duration = duration + secs + " sec";
            }else{
                duration = duration + minutes + " min " + secs + " secs";
            }

            //strip the zero pad of seconds under ten, and any dashes or colons
            duration = duration.replaceAll("\\b0(\\d)", "$1").replaceAll("-", "").replaceAll(":", "");

            return duration;
        }

    // get contact name of incoming number
    private String getContactName(String number, Context context){

        String contactNumber = "";
        
        // define the columns that should be used to return umber name info
        String[] projection = new String[] {
        	    ContactsContract.PhoneLookup.DISPLAY_NAME,
        	    ContactsContract.PhoneLookup.NUMBER,
        	    ContactsContract.PhoneLookup.HAS_PHONE_NUMBER
        	};
        
        //encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        // get name matching current incoming number
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
        
        // This has the side effect of setting contactName. The result is "name-number" when the
        // contact has a number, for example "A" and "123" give "A-123". Otherwise the incoming
        // number is returned as given.
        if (cursor.moveToFirst()){
        	String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.HAS_PHONE_NUMBER));

            // assign the 'contact_number' variable the value of the Contacts ContactsContract.PhoneLookup.NUMBER column, but only if it's not empty
        	if(hasPhoneNumber.equals("1")){
                contactNumber = "-" + cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
            }else{
                contactNumber = "";
            }

            // assign the name to the 'contactName' variable
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        cursor.close();

        // return contact name concatenated with contact number, or just number depending on if contact name was found
        return !contactNumber.equals("") ? contactName + contactNumber : number;
    }

	/**
	 * Must run after getExternal, because storeLoc from getExternal is only the default for
	 * prefChosenDir. Every field loaded here replaces its initializer on each start, so
	 * prefAudioSource defaults to "0" here even though the field starts as "1".
	 */
	private void loadUserSettings(Context context) {
		// attempt to get user preferences of this application
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// check if autoNotification is turned on
    	notification = sharedPrefs.getBoolean("prefNotifyUser", true);
    	
    	// default :.3gp
		// retrieve user selected audio file type
		filetype = sharedPrefs.getString("prefFileType", "0");

		// default: (AudioSource.MIC)
		// retrieve user selected audio source preference
		audioSource = sharedPrefs.getString("prefAudioSource", "0");
		
		// default: false
		// if user enabled option to insert media into phone content, set inertIntoMedia variable to be true, else set it false
		insertIntoMedia = sharedPrefs.getBoolean("prefInsertIntoMediaStore", false);

		// get user-selected audio quality
		encodingType = sharedPrefs.getString("prefAudioQuality", "2");
		
		// get recording path specified by user
		storeLoc = sharedPrefs.getString("prefChosenDir", storeLoc);
		
		autoSave = sharedPrefs.getBoolean("prefAutoSaveCloud", false);
		autoSaveDrive = sharedPrefs.getBoolean("prefAutoSaveCloudDrive", false);
		wifiOnly = sharedPrefs.getBoolean("prefWifiOnly", false);
		wifiOnlyDrive = sharedPrefs.getBoolean("prefWifiOnlyDrive", false);

        // vibrate phone when call is connected
        shouldVibrate = sharedPrefs.getBoolean("prefVibrate", true);

		// switch on phone speaker to enable user to hear both ends of a conversation
		speakerOn = sharedPrefs.getBoolean("prefSpeaker", false);// false is the default value of speaker preference

        // increase voice call volume to maximum during call and revert back to default volume after call ends
        increaseVolume = sharedPrefs.getBoolean("prefVolume", true);
	}

	/**
	 * Both notifications use NOTIFY_ID, so the "saved" one replaces the "recording" one. Request
	 * code 0 with FLAG_UPDATE_CURRENT means the newest extras replace those of any earlier pending
	 * intent.
	 */
	public void showNotification(String callDirection, Context context, boolean started, String withContactName){
        try {

            // if notification is for when we start recording
            if(started){

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setAutoCancel(true);
                Intent msgIntent = new Intent(context, CallRecordingsPlayer.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 ,msgIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                builder.setContentTitle(callDirection + " " + context.getResources().getString(R.string.lil_recording));
                builder.setContentText(context.getResources().getString(R.string.recording) + " " + callDirection);
                builder.setSubText("");   //API level 16
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(NOTIFY_ID, builder.build());

                // if notification is for when we are done recording
            }else{

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setAutoCancel(true);
                Intent msgIntent = new Intent(context, CallRecordingsPlayer.class);
                // storeLoc is the folder that stopRecording renamed the file into.
                msgIntent.putExtra("filePath", storeLoc + "/" + finalFileName); // plugin file full path
                msgIntent.putExtra("file", finalFileName); // plugin file name
                msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear activity stack, so we always start from almost a fresh instance
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 ,msgIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                builder.setContentTitle(callDirection + " " + context.getResources().getString(R.string.lil_recording) + " " + context.getResources().getString(R.string.lil_saved));
                builder.setContentText(context.getResources().getString(R.string.saved) + " " + callDirection + " ");
                builder.setSubText("");   //API level 16
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(NOTIFY_ID, builder.build());

            }

        }catch(Exception e){
            e.printStackTrace();
        }
	}

    public void sendNotification(){}

    private boolean connectedToWifiOnly(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		
		if(activeNetwork != null){ // connected to the internet
			// True only for a connected Wi-Fi network. Mobile data returns false.
			if(activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)){
				// connected to the internet and using our wifi
				return true;
			}else{
				//connected to the internet but not using our wifi
				return false;
			}
		}else{
			//not connected to the internet
			return false;
		}
	}
}
