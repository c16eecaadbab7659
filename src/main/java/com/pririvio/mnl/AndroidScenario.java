/*
 * Hosts a native activity and provides Java services: per-frame timing through Choreographer,
 * audio input formats, stream volume, text-to-speech synthesis to a cache file, a pause dialog and
 * a microphone permission request. onCreate installs an uncaught-exception handler and finds the
 * error-dialog method by reflection, using intent extras for both, and every later error report
 * goes through that method. Text-to-speech calls block the caller by polling two volatile flags
 * that engine callbacks set.
 */
package com.pririvio.mnl;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class AndroidScenario extends android.app.NativeActivity implements Choreographer.FrameCallback {
	public TextToSpeech tts;
	
	/**
	 * When true, doFrame posts itself again so the native callback receives every frame. When
	 * false, the chain stops after the current frame.
	 */
	public boolean renewCallback = false;
	/**
	 * These flags are set from engine callbacks and polled by the waiting loops, which is why they
	 * are volatile.
	 */
	public volatile boolean doneCreatingSpeech;
	public volatile boolean errorCreatingSpeech;
	/**
	 * A static method with parameters (String, Activity, boolean), found in onCreate and invoked
	 * with a null receiver.
	 */
	public Method showErrorDialog = null;
	
	public final int REQUEST_MICROPHONE = 0;
	
	public static native boolean running();
	
	public native void frameTimeCallback(long frameTimeNanos);
	
	@Override
	public void doFrame(long frameTimeNanos){
		// A Choreographer frame callback fires only once, so continuous timing depends on
		// postCallback running again on each frame.
		frameTimeCallback(frameTimeNanos);
		if (renewCallback) postCallback();
	}

	
	public void postCallback(){
		// Posting goes through the UI thread because Choreographer.getInstance returns the
		// instance for the calling thread's looper.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Choreographer choreo = Choreographer.getInstance();
				choreo.postFrameCallback(AndroidScenario.this);
			}
		});
	}
	
	public int androidSdkVersion(){
		return android.os.Build.VERSION.SDK_INT;
	}
	
	@TargetApi(23)
	public int[] audioInputModes(){
		// Returns a flat array of triples (channel count, bits per sample, sample rate), one for
		// each 16-bit or 8-bit PCM pairing of an input device's channel counts and encodings.
		// Other encodings add nothing. For example, a device with channel counts {1,2}, only
		// 16-bit encoding and a rate of 48000 gives {1,16,48000,2,16,48000}.
		AudioManager audio = (AudioManager)getApplicationContext().
				getSystemService(Context.AUDIO_SERVICE);
		if (androidSdkVersion() >= 23){
			ArrayList<Integer> modes = new ArrayList<Integer>();
			AudioDeviceInfo devices[] = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
			for (int i = 0; i < devices.length; i++){
				int channelCounts[] = devices[i].getChannelCounts();
				int encodings[] = devices[i].getEncodings();
				int sampleRates[] = new int[1];
				// Every triple uses the audio manager's output sample rate, parsed from its string
				// property.
				sampleRates[0] = 
						Integer.parseInt(audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
				for (int channelCount : channelCounts)
				for (int encoding : encodings)
				for (int sampleRate : sampleRates){
					if (encoding == android.media.AudioFormat.ENCODING_PCM_16BIT){
						modes.add(channelCount);
						modes.add(16);
						modes.add(sampleRate);
					}else if (encoding == android.media.AudioFormat.ENCODING_PCM_8BIT){
						modes.add(channelCount);
						modes.add(8);
						modes.add(sampleRate);
					}
				}
			}
			int modesMap[] = new int[modes.size()];
			for (int i = 0; i < modes.size(); i++) modesMap[i] = modes.get(i);
			return modesMap;
		}else{
			// Input devices can only be enumerated from API 23, so older versions get a single
			// mono 16-bit triple.
			int modesMap[] = new int[3];
			modesMap[0] = 1;
			modesMap[1] = 16;
			modesMap[2] = Integer.parseInt(audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
			return modesMap;
		}
	}
	
	//<editor-fold defaultstate="collapsed" desc="text to speech functions">
	@TargetApi(21)
	public void createTextToSpeech() throws
			IllegalAccessException, InvocationTargetException{
		// Blocks the caller for up to about five seconds (500 polls of 10 ms) until onInit sets
		// one of the two flags. The flags are cleared first so values left over from an earlier
		// attempt cannot end the wait early.
		if (androidSdkVersion() >= 21){
			doneCreatingSpeech = false;
			errorCreatingSpeech = false;
			tts = new TextToSpeech(getApplicationContext(), 
					new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status){
					try{
						if (status == TextToSpeech.SUCCESS){
							Locale locale = Locale.getDefault();
							setTextToSpeechLocale(locale);
							// The progress listener's onDone and onError set the same two flags,
							// which createSpeechWaveFile then waits on.
							tts.setOnUtteranceProgressListener(speechProgressListener);
							doneCreatingSpeech = true;
						}else{
							errorCreatingSpeech = true;
							showErrorDialog.invoke(null, 
									"Unable to intialize text to speech",
									AndroidScenario.this, true);
						}
					}catch(Exception e){
						Log.v("System.err", "Unable to display error dialog.");
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
			});
			final int maxWaitCount = 500;
			int count = 0;
			while (!doneCreatingSpeech && !errorCreatingSpeech && (count < maxWaitCount)){
				count++;
				try{ Thread.sleep(10); }catch(Exception e){}
			}
			if (!doneCreatingSpeech && !errorCreatingSpeech){
				showErrorDialog.invoke(null,
						"Unable to initialize text to speech (timeout).",
						AndroidScenario.this, true);
			}else if (doneCreatingSpeech){
				//synthesize a dummy file so the TTS engine completes its initialization
				createSpeechWaveFile("Dummy file to force initialization completion");
			}
		}else{
			// On older versions tts stays null, so after this dialog the getters below return an
			// empty string.
			showErrorDialog.invoke(null, "Text to speech requires Android 5.0 "
						+ "(Lollipop) or later.", AndroidScenario.this, false);
		}
	}
	
	@TargetApi(21)
	public String getVoice() throws IllegalAccessException, InvocationTargetException{
		// Creates the engine on first use. The second null check covers API levels below 21, where
		// creation only shows an error.
		if (tts == null) createTextToSpeech();
		if (tts == null) return "";
		return tts.getVoice().getName();
	}
	
	@TargetApi(21)
	public String getVoices() throws IllegalAccessException, InvocationTargetException{
		if (tts == null) createTextToSpeech();
		if (tts == null) return "";
		// Each name is followed by a tab, including the last one, so voices a and b give a, tab,
		// b, tab.
		String voices = "";
		Set<Voice> voiceSet = tts.getVoices();
		for (Iterator<Voice> it = voiceSet.iterator(); it.hasNext();){
			Voice voice = it.next();
			voices += voice.getName() + "\t";
		}
		return voices;
	}
	
	private UtteranceProgressListener speechProgressListener =
			new UtteranceProgressListener(){
		@Override
		public void onDone(String utteranceID) {
			doneCreatingSpeech = true;
		}

		@Override
		public void onError(String utteranceID) {
			errorCreatingSpeech = true;
		}
		
		@Override
		public void onStart(String utteranceID){}
	};
	
	@TargetApi(21)
	public String createSpeechWaveFile(String message) throws
			IllegalAccessException, InvocationTargetException{
		if (tts == null) createTextToSpeech();
		if (tts == null) return "";
		// The flags are cleared before synthesis so the wait below reflects only this request.
		doneCreatingSpeech = false;
		errorCreatingSpeech = false;
		String fileName;
		// Every call writes to the same cache file, so the next synthesis overwrites the file at a
		// path returned earlier.
		fileName = getApplicationContext().getCacheDir().getAbsolutePath()
				+ File.separator + "temp_text_to_speech.wav";
		Bundle params = new Bundle();
		tts.synthesizeToFile(message, params,
				new File(fileName), UUID.randomUUID().toString());
		
		//wait for error or success
		int count = 0;
		final int maxWaitCount = 500; //wait 5 seconds max
		while ((count < maxWaitCount) && !doneCreatingSpeech && !errorCreatingSpeech){
			count++;
			try {Thread.sleep(10);}catch(Exception e){};
		}
		// Error is checked before timeout, and either case shows a dialog and returns an empty
		// string instead of the path.
		if (errorCreatingSpeech){
			showErrorDialog.invoke(null, 
					"Unable to synthesize text to speech",
					AndroidScenario.this, false);
			return "";
		}else if (!doneCreatingSpeech){
			showErrorDialog.invoke(null,
					"Unable to synthesize text to speech (timeout)",
					AndroidScenario.this, false);
			return "";
		}else{
			return fileName;
		}
	}
	
	@TargetApi(21)
	public void setVoice(String voiceName) throws
			IllegalAccessException, InvocationTargetException {
		if (tts == null) createTextToSpeech();
		if (tts == null) return;
		Set<Voice> voices = tts.getVoices();
		Iterator<Voice> it = voices.iterator();
		Voice voice;
		while (it.hasNext()){
			voice = it.next();
			// Names must match exactly. A voice that needs a network is rejected, not set, when no
			// connection is available.
			if (voiceName.equals(voice.getName())){
				if (voice.isNetworkConnectionRequired() && !Utils.isInternetAvailable()){
					showErrorDialog.invoke(null,
							"Requested voice requires a network connection, but no network is active",
							AndroidScenario.this, false);
					return;
				}else{
					if (tts.setVoice(voice) != TextToSpeech.SUCCESS){
						showErrorDialog.invoke(null, "Unable to set voice",
								AndroidScenario.this, false);
						return;
					}else{
						// After a voice change, a throwaway synthesis runs as it does during
						// creation, and its wait finishes before this method returns.
						createSpeechWaveFile("Dummy file to force initialization completion");
						return; //done
					}
				}
			}
		}
		showErrorDialog.invoke(null, "Requested voice not found", AndroidScenario.this, false);
	}
	
	@SuppressWarnings("deprecation")
	public void setTextToSpeechLocale(Locale locale) throws
			IllegalAccessException, InvocationTargetException {
		// Needs tts to exist already; onInit calls this only after initialization succeeds.
		Context appContext = getApplicationContext();
		//<editor-fold defaultstate="collapsed" desc="choose locale">
		if (locale == null){
			locale = Locale.getDefault();
		}
		//</editor-fold>
		
		int status = tts.isLanguageAvailable(locale);
		switch (status){
			//<editor-fold defaultstate="collapsed" desc="good status">
			case TextToSpeech.LANG_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:{
				tts.setLanguage(locale);
				break;
			}
			//</editor-fold>
				
			//<editor-fold defaultstate="collapsed" desc="locale data is missing">
			case TextToSpeech.LANG_MISSING_DATA:{
				// When online, missing data opens the engine's install screen. In either case the
				// language is not set in this call.
				if (!Utils.isInternetAvailable()){
					showErrorDialog.invoke(null,
							"Internet is required to download text-to-speech data",
							AndroidScenario.this, false);
					break;
				}
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				//started from the application context, so it needs its own task
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(installIntent);
				break;
			}
			//</editor-fold>
				
			//<editor-fold defaultstate="collapsed" desc="locale not supported">
			case TextToSpeech.LANG_NOT_SUPPORTED:
				showErrorDialog.invoke(null, "Default text to speech language not supported",
						AndroidScenario.this, false);
				break;
			//</editor-fold>
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="get/set volume">
	//volume is in the range of 0 to 1
	public double getVolume(){
		AudioManager audio = (AudioManager)
				getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int type = AudioManager.STREAM_MUSIC;
		double maxVol = audio.getStreamMaxVolume(type);
		// Volume is a fraction of the music stream's maximum; for example, level 10 of 15 gives
		// about 0.667.
		double pctVol = audio.getStreamVolume(type)/maxVol;
		return pctVol;
	}
	
	public void setVolume(double pctVol){
		AudioManager audio = (AudioManager)
				getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int type = AudioManager.STREAM_MUSIC;
		double maxVol = audio.getStreamMaxVolume(type);
		double vol = pctVol*maxVol;
		// The fraction is rounded to a whole step, so 0.5 of 15 gives 7.5, which rounds to 8.
		// Flags of 0 means no volume UI is shown.
		audio.setStreamVolume(type, (int) Math.round(vol), 0);
	}
	//</editor-fold>
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		Log.v("AndroidScenario", "Calling AndroidScenario onCreate");
		try{
			// The handler class named by this extra must have a public constructor that takes an
			// Activity, and any failure here aborts creation.
			String handlerClassName =
					getIntent().getStringExtra("exception handler");
			Class handlerClass = Class.forName(handlerClassName);
			Class activityClass = Class.forName("android.app.Activity");
			Constructor handlerConstructor = handlerClass.getConstructor(activityClass);
			Thread.UncaughtExceptionHandler handler =
					(Thread.UncaughtExceptionHandler)
					handlerConstructor.newInstance(this);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}catch(Exception e){
			Log.v("System.err", "Unable to load exception handler.");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		//<editor-fold defaultstate="collapsed" desc="try to keep screen on">
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//</editor-fold>
		
		
		super.onCreate(savedInstanceState);
		
		//trick to prevent keeping state after activity is killed by Android
		if (savedInstanceState != null){
			throw new RuntimeException("The Presentation Scenario was killed "
					+ "and restarted by Android. Try freeing up resources on your device, "
					+ "or getting a more powerful device.");
		}
		
		try{
			String dialogClassName =
					getIntent().getStringExtra("error dialog activity");
			// The dialog class also comes from an intent extra. Its declared
			// showErrorDialog(String, Activity, boolean) is stored for all later error reports.
			Class dialogClass = Class.forName(dialogClassName);
			Class argClasses[] = {
				Class.forName("java.lang.String"),
				Class.forName("android.app.Activity"),
				boolean.class
			};
			showErrorDialog = dialogClass.getDeclaredMethod("showErrorDialog", argClasses);
		}catch(Exception e){
			Log.v("System.err", "Unable to load show error dialog method.");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
	}
    
	//<editor-fold defaultstate="collapsed" desc="pause dialog">
	public static final int PAUSED = 0;
	public static final int RESUME = 1;
	public static final int QUIT = 2;
	/**
	 * Static, so the state is shared across instances, and callers poll getDialogState to learn
	 * what the user chose.
	 */
	public static int dialogState = RESUME;
	
	public int getDialogState(){ return dialogState; }

	public void showPauseDialog(){
		// Set to PAUSED before the dialog is posted, so a poll right after this call already sees
		// the pause even if the dialog is not yet on screen.
		dialogState = PAUSED;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				AlertDialog.Builder builder = 
						new AlertDialog.Builder(AndroidScenario.this);
				AlertDialog dialog = 
						builder.setTitle("Experiment is paused")
						.setCancelable(false).setPositiveButton("Resume",
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int id){
								dialog.cancel();
								dialogState = RESUME; 
							}
						}
				)	.setNegativeButton("Quit",
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int id){
								dialog.cancel();
								dialogState = QUIT;
							}
						}
				)	.create();
				dialog.show();
			}
		});
	}
	//</editor-fold>
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// force create to crash with exception
		Log.v("AndroidScenario", "AndroidScenario instance closed by Android");
	}
	
	//<editor-fold defaultstate="collapsed" desc="true fullscreen methods">
	//show true fullscreen on immersive KitKat devices
	public void setTrueFullscreen(){
		View decorView = null;
		if (getWindow() != null) decorView = getWindow().getDecorView();
		
		//try to set full screen
		if (decorView != null){
			View rootView = decorView.getRootView();
			if (rootView != null){
				try{
					// The immersive flag is read by reflection so the code still runs where the
					// constant does not exist. In that case the exception is swallowed and the
					// visibility is left unchanged.
					Field immersiveField = View.class.getField("SYSTEM_UI_FLAG_IMMERSIVE");
					int flag = ((Integer) immersiveField.get(null)).intValue();
					rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | flag);
				}catch(Exception e){/*not immersive fullscreen*/}
			}
		}
	}
	
	/**
	 * Back presses are swallowed, so the back key cannot leave the scenario.
	 */
	@Override
	public void onBackPressed(){
		//do nothing
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults){
		switch (requestCode){
			case REQUEST_MICROPHONE:{
				for (int i = 0; i < permissions.length; i++){
					String perm = permissions[i];
					int res = grantResults[i];
					if (perm.equals(android.Manifest.permission.RECORD_AUDIO)){
						
					}
				}
			} break;
		}
	}
	
	public boolean requestMicrophonePermission() {
		// Returns true when a request was sent, and the answer arrives later in
		// onRequestPermissionsResult. False means the permission was already granted.
		int micPermissionState = checkPermission(android.Manifest.permission.RECORD_AUDIO,
				android.os.Process.myPid(), android.os.Process.myUid());

		if (micPermissionState != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[]{android.Manifest.permission.RECORD_AUDIO},
					REQUEST_MICROPHONE);
			return true;
		}
		return false;
	}
	//</editor-fold>
	
}
