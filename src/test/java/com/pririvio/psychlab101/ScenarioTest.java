/*
 * Robolectric tests of AndroidScenario, the activity that PsychLabActivity starts from Start, and
 * of how the main screen handles its results. The @Before method walks the UI to Start, captures
 * the started intent and builds the scenario from it. endScenario then plays the engine's side by
 * setting a result, finishing the scenario and delivering the result to main. Other tests call the
 * scenario's methods directly, some through onEngineThread, covering text to speech, volume, audio
 * input modes, microphone permission, the pause dialog, fullscreen flags and frame callbacks. The
 * @After method clears the default uncaught-exception handler left in place by the scenario's
 * setup, so it does not carry over to later tests.
 */
package com.pririvio.psychlab101;

import static com.pririvio.psychlab101.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.ListView;

import com.pririvio.mnl.AndroidScenario;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.AudioProfileBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {
    PsychLabActivity main;
    Intent scenarioIntent;
    AndroidScenario scenario;

    /** Picks the Stroop experiment and presses Start, as a user does; the scenario activity opens. */
    @Before
    public void startTheStroopScenario() throws Exception {
        writeRun("Stroop", "S01_1", "Block\tRT", "1\t510");
        // notes.txt is not made by any run; the result tests check that it survives both an OK run
        // and an aborted one.
        new File(externalDataDir(), "notes.txt").createNewFile();
        main = launch();
        pick(main, 0, 0);
        showRunPage(main);
        click(main, "Start");
        // Start uses startActivityForResult with request code 0, and endScenario later returns the
        // result against the same intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        scenarioIntent = started.intent;
        assertEquals(0, started.requestCode);
        // setup() takes the scenario through create, start and resume.
        scenario = Robolectric.buildActivity(AndroidScenario.class, scenarioIntent).setup().get();
    }

    @After
    public void dropTheHandlers() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The engine's part: ends the scenario with a result, which the main screen receives. */
    void endScenario(int result, Intent data) {
        // Under Robolectric, setting a result and finishing does not reach main on its own.
        // receiveResult delivers it, and idling the main looper lets main handle it.
        scenario.setResult(result, data);
        scenario.finish();
        shadowOf(main).receiveResult(scenarioIntent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRunThatEndsOkAppearsInTheList() throws Exception {
        // The started intent targets AndroidScenario, setup leaves ExceptionHandler as the default
        // handler, and showErrorDialog is declared on ErrorDialogActivity.
        assertEquals(AndroidScenario.class.getName(), scenarioIntent.getComponent().getClassName());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertEquals(ErrorDialogActivity.class, scenario.showErrorDialog.getDeclaringClass());

        // The run is written before the OK result, so the list reloaded afterwards shows it
        // second.
        writeRun("Stroop", "S01_2", "Block\tRT", "1\t450", "2\t430");
        endScenario(Activity.RESULT_OK, null);

        ListView runs = (ListView) main.findViewById(R.id.runsListView);
        assertEquals(2, runs.getAdapter().getCount());
        assertEquals("S01_2", ((String[]) runs.getAdapter().getItem(1))[0]);
        assertTrue(new File(externalDataDir(), "notes.txt").exists());
    }

    @Test
    public void anAbortedRunLosesTheFilesItCreated() throws Exception {
        // A file created after Start is removed on RESULT_CANCELED, while notes.txt, which existed
        // before Start, stays and no error is shown.
        File partial = new File(externalDataDir(), "S01_partial.tmp");
        Files.write(partial.toPath(), new byte[]{1});
        endScenario(Activity.RESULT_CANCELED, null);

        assertFalse(partial.exists());
        assertTrue(new File(externalDataDir(), "notes.txt").exists());
        assertNull(shownError(main));
    }

    @Test
    public void anErrorResultShowsItsMessageOrTheGenericOne() {
        // RESULT_FIRST_USER shows the message extra, or a generic text when there is no data. The
        // first error's started activity is taken off the queue before the second result.
        endScenario(Activity.RESULT_FIRST_USER, new Intent().putExtra("message", "Stimulus file missing"));
        assertEquals("Stimulus file missing", shownError(main));
        shadowOf(main).getNextStartedActivity();

        endScenario(Activity.RESULT_FIRST_USER, null);
        assertEquals("The scenario did not complete normally due to an uncaught error.", shownError(main));
    }

    @Test
    public void aRestartAfterBeingKilledIsRefusedAndBackIsIgnored() {
        // Back is ignored and the scenario keeps running.
        scenario.onBackPressed();
        assertFalse(scenario.isFinishing());

        // Creating the scenario again with a saved-state Bundle throws, with a message about being
        // killed and restarted.
        RuntimeException refused = assertThrows(RuntimeException.class,
            () -> Robolectric.buildActivity(AndroidScenario.class, scenarioIntent).create(new Bundle()));
        assertTrue(refused.getMessage().contains("killed and restarted"));
    }

    /** The engine asks for the voices; the device's speech service then reports it is ready (or never does). */
    String voicesOnceSpeechIsReady(Integer initStatus) throws Exception {
        // Makes the default locale available to the shadow engine before getVoices starts.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // getVoices runs on its own thread because it waits for speech to be ready, while this
        // thread waits for scenario.tts to exist and then fires the init listener.
        java.util.concurrent.FutureTask<String> voices = new java.util.concurrent.FutureTask<String>(scenario::getVoices);
        new Thread(voices).start();
        waitFor(() -> scenario.tts != null);
        // A null status skips onInit entirely, which the timeout test uses; waitFor then waits for
        // getVoices to give up on its own.
        if (initStatus != null) {
            // Synthesis is set to SUCCESS up front so later createSpeechWaveFile calls succeed.
            shadowOf(scenario.tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
            shadowOf(scenario.tts).getOnInitListener().onInit(initStatus);
        }
        waitFor(voices::isDone);
        return voices.get();
    }

    @Test
    public void textToSpeechListsSetsAndSpeaksVoices() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-us-calm", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-net", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet()));

        String voices = voicesOnceSpeechIsReady(TextToSpeech.SUCCESS);
        // Each voice name in the returned text is followed by a tab.
        assertTrue(voices.contains("en-us-calm\t") && voices.contains("en-gb-net\t"));
        onEngineThread(() -> { scenario.setVoice("en-gb-net"); return null; });
        assertEquals("en-gb-net", onEngineThread(scenario::getVoice));
        String wave = onEngineThread(() -> scenario.createSpeechWaveFile("Press the key for red"));
        // The wave file is temp_text_to_speech.wav in the scenario's cache folder, and the shadow
        // engine wrote the spoken text into it.
        assertEquals(new File(scenario.getCacheDir(), "temp_text_to_speech.wav").getAbsolutePath(), wave);
        assertEquals("Press the key for red", new String(Files.readAllBytes(new File(wave).toPath())).trim());
        assertNull(shownError(scenario));
    }

    @Test
    public void textToSpeechFailuresShowTheErrorDialog() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-gb-net", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet()));
        voicesOnceSpeechIsReady(TextToSpeech.SUCCESS);

        // An unknown voice starts the error activity with error_string set.
        onEngineThread(() -> { scenario.setVoice("no-such-voice"); return null; });
        assertEquals("Requested voice not found", shadowOf(scenario).getNextStartedActivity().getStringExtra("error_string"));
        // en-gb-net was added as needing a network, so with the connection off setVoice reports
        // that; finally restores the connection even if the call throws.
        setConnected(false);
        try {
            onEngineThread(() -> { scenario.setVoice("en-gb-net"); return null; });
        } finally {
            setConnected(true);
        }
        assertTrue(shadowOf(scenario).getNextStartedActivity().getStringExtra("error_string").contains("requires a network connection"));
        // With synthesis set to ERROR, the returned path is the empty string and the error is
        // shown on the scenario.
        shadowOf(scenario.tts).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        assertEquals("", onEngineThread(() -> scenario.createSpeechWaveFile("Ready")));
        assertEquals("Unable to synthesize text to speech", shownError(scenario));
    }

    @Test
    public void textToSpeechThatNeverStartsTimesOut() throws Exception {
        voicesOnceSpeechIsReady(null);
        assertEquals("Unable to initialize text to speech (timeout).", shownError(scenario));
    }

    @Test
    public void textToSpeechBeforeAndroid5SaysSoAndAnswersEmpty() throws Exception {
        // At API 19, both voice calls return empty strings and show a message that Android 5.0 is
        // required.
        assertEquals("", onApiLevel(19, () -> onEngineThread(scenario::getVoice)));
        assertEquals("", onApiLevel(19, () -> onEngineThread(scenario::getVoices)));
        assertTrue(shownError(scenario).startsWith("Text to speech requires Android 5.0"));
    }

    @Test
    public void soundVolumeAndInputModes() {
        // Volume is a fraction of STREAM_MUSIC's maximum. For example, with a maximum of 15, 0.5
        // gives round(7.5) = 8, and getVolume reads back 8/15 rather than 0.5.
        scenario.setVolume(0.5);
        AudioManager audio = (AudioManager) scenario.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(0.5 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Math.round(0.5 * max) / (double) max, scenario.getVolume(), 1e-9);

        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC)
            .setProfiles(List.of(AudioProfileBuilder.newBuilder().setFormat(AudioFormat.ENCODING_PCM_16BIT)
                .setSamplingRates(new int[]{48000}).setChannelMasks(new int[]{AudioFormat.CHANNEL_IN_MONO}).build())).build();
        // The device's port reports what its profile holds.
        Object port = ReflectionHelpers.getField(mic, "mPort");
        ReflectionHelpers.setField(port, "mChannelMasks", new int[]{AudioFormat.CHANNEL_IN_MONO});
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[0]);
        // The port lists float as well as 16-bit PCM, yet the three expected values match the mono
        // mask, the 16-bit format and the 48000 rate.
        ReflectionHelpers.setField(port, "mFormats", new int[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_FLOAT});
        shadowOf(audio).setInputDevices(List.of(mic));
        int[] modes = scenario.audioInputModes();
        assertEquals(3, modes.length);
        assertEquals(1, modes[0]);
        assertEquals(16, modes[1]);
        assertEquals(48000, modes[2]);
    }

    @Test
    public void microphonePermissionIsAskedOnlyWhenNotGranted() {
        // true means a request was made; once RECORD_AUDIO is granted, the call returns false.
        assertTrue(scenario.requestMicrophonePermission());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(scenario).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(scenario.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(scenario.requestMicrophonePermission());
    }

    /**
     * Milliseconds until the main looper's next scheduled task, or Long.MAX_VALUE when
     * getNextScheduledTaskTime reports zero because nothing is queued.
     */
    static long millisToNextTask() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() ? Long.MAX_VALUE : next.toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void pauseDialogFullscreenAndFrameCallbacks() {
        scenario.showPauseDialog();
        assertEquals(AndroidScenario.PAUSED, scenario.getDialogState());
        // Idling lets the dialog show; its positive button resumes and its negative button quits.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidScenario.RESUME, scenario.getDialogState());
        scenario.showPauseDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidScenario.QUIT, scenario.getDialogState());

        scenario.setTrueFullscreen();
        int flags = scenario.getWindow().getDecorView().getSystemUiVisibility();
        // Fullscreen sets exactly hide-navigation plus immersive.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE, flags);

        // Advancing one second first clears pending tasks. A frame without renewCallback then
        // schedules nothing within 100 ms, while with renewCallback set the next task is due
        // within 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scenario.doFrame(1000L);
        assertTrue(millisToNextTask() > 100);
        scenario.renewCallback = true;
        scenario.doFrame(2000L);
        assertTrue(millisToNextTask() < 20);
    }
}
