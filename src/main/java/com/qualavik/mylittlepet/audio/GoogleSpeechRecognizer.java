/*
 * Drives the platform SpeechRecognizer, bound to a fixed recognition service component, and turns
 * its callbacks into SpeechListener events. start creates a fresh recognizer and arms an overall
 * timeout. Partial hypotheses are forwarded as they change, and each change restarts a short
 * result delay, so a pause in new partials ends the session with the latest text. Final results,
 * either timer firing, or a reported error all destroy the recognizer, which also cancels both
 * timers. An error that arrives soon after start is retried once before it is reported.
 */
package com.qualavik.mylittlepet.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.util.AppLogger;
import app.util.PrefsStore;

import app.command.Command;
import app.command.DelayedCommand;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.SoundManager;
import com.qualavik.mylittlepet.m.R;

import java.util.ArrayList;

public class GoogleSpeechRecognizer implements RecognitionListener, SpeechEngine {
    SpeechRecognizer recognizer;
    /**
     * Start moment for the early-error retry window; it is 0 when the previous session already
     * used its retry.
     */
    long startTime;
    /**
     * Set when onError restarted recognition; the next start reads it before clearing it.
     */
    boolean retried;

    /**
     * Latest non-empty hypothesis list, from partial or final results; null means nothing was
     * heard, and delivery then reports Timeout.
     */
    ArrayList<String> lastResults;
    DelayedCommand resultTimer;
    DelayedCommand timeoutTimer;

    SpeechListener listener;

    /**
     * Any previous recognizer is destroyed first, so only one recognizer at a time reports to this
     * listener.
     */
    void startRecognition() {
        destroyRecognizer();

        ComponentName compname = ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        recognizer = SpeechRecognizer.createSpeechRecognizer(AppLogger.context, compname);

        recognizer.setRecognitionListener(this);
        Intent intentService = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intentService.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, AppLogger.context.getPackageName());
        intentService.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The language preference defaults to "kr"; that value selects ko-KR and any other value
        // selects en-US.
        String languageCode = PrefsStore.getStrValue(AppLogger.context, "setting.home.language", "kr");
        intentService.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "kr".equals(languageCode) ? "ko-KR" : "en-US");
        // Partial results drive the result delay in onPartialResults.
        intentService.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intentService);
    }

    /**
     * Timers are cancelled only when a recognizer existed, so a second call does nothing.
     */
    void destroyRecognizer() {
        if(recognizer != null) {
            recognizer.destroy();
            recognizer = null;

            cancelResultTimer();
            cancelTimeout();
        }
    }

    /**
     * Restarted on each new partial hypothesis; if no newer one arrives within 1000L, the session
     * ends and the latest partial text is delivered as the result.
     */
    void startResultDelay() {
        cancelResultTimer();
        resultTimer = new DelayedCommand(1000L);
        resultTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                destroyRecognizer();
                deliverResults();
            }
        });
        resultTimer.execute();
    }


    void cancelResultTimer() {
        if(resultTimer != null) {
            resultTimer.cancel();
            resultTimer = null;
        }
    }

    /**
     * A local reference is kept so onRecordSucceeded still runs even if onResultRecognizedStrings
     * calls stop, which clears the listener field.
     */
    void deliverResults() {
        if(listener != null) {
            SpeechListener tempListener = listener;

            if(lastResults == null)
                tempListener.onFailed(SpeechListener.SpeechError.Timeout, null);
            else {
                tempListener.onResultRecognizedStrings(lastResults);
                tempListener.onRecordSucceeded();
            }
        }
    }

    /**
     * Overall limit of 7000L from start or retry; when it fires, any partial text is delivered,
     * otherwise a Timeout failure is reported.
     */
    void startTimeout() {
        cancelTimeout();
        timeoutTimer = new DelayedCommand(7000L);
        timeoutTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                destroyRecognizer();
                deliverResults();
            }
        });
        timeoutTimer.execute();
    }

    void cancelTimeout() {
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public SpeechType getSpeechType() { return SpeechType.Recognizer; }

    @Override
    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }


    @Override
    public void start(Context context) {
        // A previous session that retried leaves retried true, so startTime becomes 0;
        // elapsedRealtime minus 0 is then normally far above 1500, and this session gets no early
        // retry.
        startTime = retried ? 0 : SystemClock.elapsedRealtime();
        retried = false;
        // Results from a previous session are cleared so a silent session reports Timeout.
        lastResults = null;
        startRecognition();

        startTimeout();
    }

    @Override
    public void stop() {
        destroyRecognizer();
        // The listener is cleared after destroying, so no further events reach the caller.
        listener = null;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        if (listener != null)
            listener.onRecordStarted();

        // With SPEECH_VOLUME_TYPE 2, the app's sound is muted through SoundManager once the
        // recognizer is ready.
        if(AppUtils.SPEECH_VOLUME_TYPE == 2) {
            SoundManager.getInstance().muteVolume(500);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rms) {
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int errorCode) {

        if (AppLogger.canLog)
            AppLogger.writeLog(AppLogger.TAG_SPEECH, "Speech Error : " + errorCode);

        // Example: an error soon after start, with no retry yet, restarts recognition and the
        // timeout instead of failing; a second error, or one arriving 1500 or more after start, is
        // reported.
        if(!retried && (SystemClock.elapsedRealtime() - startTime < 1500)) {
            if(AppLogger.canLog)
                AppLogger.writeLog(AppLogger.TAG_SPEECH, "Retry Speech");

            retried = true;
            startRecognition();
            startTimeout();
            return;
        }

        // Codes not listed below stay Unknown with no message; Timeout and NoMatch also carry no
        // message.
        SpeechListener.SpeechError ec = SpeechListener.SpeechError.Unknown;
        int resMessage = 0;
        String message = null;
        switch(errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                ec = SpeechListener.SpeechError.Device;
                resMessage = R.string.voice_error_in_use_audio;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                ec = SpeechListener.SpeechError.Network;
                resMessage = R.string.voice_error_server;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                ec = SpeechListener.SpeechError.Device;
                resMessage = R.string.voice_error_client;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                ec = SpeechListener.SpeechError.Network;
                resMessage = R.string.voice_error_network;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                ec = SpeechListener.SpeechError.Timeout;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                ec = SpeechListener.SpeechError.NoMatch;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                ec = SpeechListener.SpeechError.Device;
                resMessage = R.string.voice_error_busy;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                ec = SpeechListener.SpeechError.Permission;
                resMessage = R.string.voice_error_permission;
                break;
        }
        // The recognizer is destroyed before notifying, so a session the listener starts from
        // onFailed is not destroyed afterwards.
        destroyRecognizer();
        if(listener != null) {
            if(resMessage != 0)
                message = AppUtils.getResString(resMessage);
            listener.onFailed(ec, message);
        }
    }

    @Override
    public void onResults(Bundle bundle) {
        // Final results replace lastResults only when non-empty; otherwise the last partial list
        // is delivered.
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if(results != null && results.size() != 0) {
            lastResults = results;
        }

        destroyRecognizer();
        deliverResults();
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Empty lists and an empty top hypothesis are ignored; only a change in the first string
        // counts as new speech, so repeats do not restart the result delay.
        if(results != null && results.size() != 0 && results.get(0).length() != 0) {
            if (lastResults == null || !lastResults.get(0).equals(results.get(0))) {
                lastResults = results;
                if (listener != null)
                    listener.onPartialRecognizedStrings(results);
                startResultDelay();
            }

        }
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }
}
