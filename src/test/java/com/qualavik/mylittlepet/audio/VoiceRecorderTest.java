/*
 * Tests SpeechRecorder against a fake microphone installed through ShadowAudioRecord's static
 * source. microphone() sets what each read returns and must be called before record(), which
 * starts a fresh recorder, advances the main looper until the listener has reported twice (start,
 * then outcome), and stops it. The test checks the WAV header fields and the first sample, then
 * repeats with silence only. The @After hook removes the source between tests.
 */
package com.qualavik.mylittlepet.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The recorder mode's engine, SpeechRecorder, on the VoiceRecorder the app prepares at its start: a voice followed
 * by silence is recorded to a WAV file (16-bit mono PCM, little-endian as RIFF wants), and silence alone fails as a
 * device error.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    @After
    public void microphoneOff() {
        // The source is static on the shadow, so without this a later test would still read this
        // fake microphone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void voiceIsSavedAsWavAndSilenceFails() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        microphone(5);
        List<String> calls = record(app);
        assertEquals(List.of("started", "succeeded"), calls);
        byte[] wav = Files.readAllBytes(new File(app.getCacheDir(), "voice_record.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts every byte after its first 8, the "RIFF" tag and this size field.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        // Offset 24 holds the sample rate.
        assertEquals(16000, header.getInt(24));
        // The header is 44 bytes, so the data chunk size is the file length minus 44.
        assertEquals(wav.length - 44, header.getInt(40));
        // The first sample is the loud value 8000, so the recording keeps the voice from its very
        // first read.
        assertEquals(8000, header.getShort(44));

        microphone(0);
        assertEquals(List.of("started", "failed:Device"), record(app));
    }

    /** The microphone: loud reads first, then silence, each read taking a moment as a real one does. */
    static void microphone(int loudReads) {
        // An array holds the counter because the anonymous class can only capture effectively
        // final locals.
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // With loudReads 5, reads 0 to 4 fill the buffer with 8000 and every later read
                // with 0.
                short value = reads[0]++ < loudReads ? (short) 8000 : 0;
                for (int i = 0; i < size; i++)
                    data[offset + i] = value;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Records once through SpeechRecorder, letting the main looper's time pass, and returns its calls. */
    static List<String> record(Application app) {
        // Synchronized because the loop checks its size while callbacks may come from another
        // thread.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        SpeechRecorder recorder = new SpeechRecorder();
        recorder.setListener(new SpeechListener() {
            @Override
            public void onRecordStarted() {
                calls.add("started");
            }

            @Override
            public void onRecordSucceeded() {
                calls.add("succeeded");
            }

            @Override
            public void onFailed(SpeechError error, String message) {
                calls.add("failed:" + error);
            }

            @Override
            public void onPartialRecognizedStrings(ArrayList<String> texts) {
            }

            @Override
            public void onResultRecognizedStrings(ArrayList<String> texts) {
            }
        });
        recorder.start(app);
        // At most 400 rounds of 50 ms looper time and 10 ms of sleep; it ends once two calls have
        // arrived.
        for (int i = 0; i < 400 && calls.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        recorder.stop();
        // A copy, so later callbacks cannot change what the caller asserts on.
        return new ArrayList<>(calls);
    }
}
