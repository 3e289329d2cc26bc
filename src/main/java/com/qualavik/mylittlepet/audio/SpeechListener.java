package com.qualavik.mylittlepet.audio;

import java.util.ArrayList;

/**
 * Callbacks a SpeechEngine sends to its client: recording start, partial and final recognized
 * strings, success, and failures tagged with a SpeechError and an optional message.
 */
public interface SpeechListener {
    enum SpeechError {
        Success,
        Unknown,
        Network,
        Timeout,
        Device,
        Permission,
        NoMatch,
    }

    void onRecordSucceeded();
    void onFailed(SpeechError errorCode, String errorMessage);
    void onRecordStarted();
    void onResultRecognizedStrings(ArrayList<String> results);
    void onPartialRecognizedStrings(ArrayList<String> results);
}
