package com.qualavik.mylittlepet.audio;

import android.content.Context;

/**
 * Common contract for speech capture back ends: a listener is set, then start and stop bracket one
 * session.
 */
public interface SpeechEngine {
    public enum SpeechType {
        None,
        Recognizer,
        Recorder
    }

    SpeechType getSpeechType();
    void setListener(SpeechListener listener);
    void start(Context context);
    void stop();
}
