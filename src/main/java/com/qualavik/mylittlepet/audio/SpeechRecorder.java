package com.qualavik.mylittlepet.audio;

import android.content.Context;

/**
 * Adapts the shared VoiceRecorder singleton to the SpeechEngine contract by forwarding its record
 * events to a SpeechListener; it never sends recognized strings.
 */
public class SpeechRecorder implements SpeechEngine, VoiceRecorder.RecordListener {
    SpeechListener listener;

    @Override
    public void onRecordFailed() {
        // Every recorder failure is reported as a Device error with no message.
        if(listener != null)
            listener.onFailed(SpeechListener.SpeechError.Device, null);
    }

    @Override
    public void onRecordStateChanged(VoiceRecorder.RecordState state) {
        if(listener != null) {
            // Only the Recording state is forwarded, as onRecordStarted; other states are dropped.
            switch (state) {
                case Recording:
                    listener.onRecordStarted();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRecordSucceeded() {
        if(listener != null)
            listener.onRecordSucceeded();
    }

    @Override
    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(Context context) {
        // Any recording in progress is stopped before this engine registers as the singleton's
        // listener and starts a new one.
        VoiceRecorder.getInstance().stopRecord(true);
        VoiceRecorder.getInstance().setListener(this);
        VoiceRecorder.getInstance().startRecord(null);
    }

    @Override
    public void stop() {
        VoiceRecorder.getInstance().stopRecord(true);
        // Removes this engine as the singleton's listener once recording has been stopped.
        VoiceRecorder.getInstance().setListener(null);
    }

    @Override
    public SpeechType getSpeechType() {
        return SpeechType.Recorder;
    }
}
