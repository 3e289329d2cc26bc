/*
 * Records one utterance from the microphone on a background thread as 16 kHz mono 16-bit PCM and
 * writes it as a WAV file. The shared instance must get init before startRecord, because
 * startRecord uses the context and record posts through the handler. Each chunk's volume decides
 * whether the voice has begun, and from then on chunks are kept until silence, the length cap or
 * stopRecord ends the loop. A session counter is captured by each run and checked in every posted
 * callback, so results from a discarded or replaced run never reach the listener.
 */
package com.qualavik.mylittlepet.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 마이크 녹음기 (SpeechRecorder 에서 사용).
 * 목소리가 시작된 뒤 일정 시간 조용하면(또는 최대 길이에 이르면) 녹음을 끝내고 WAV 파일로 저장한다.
 * 모든 콜백은 메인 스레드에서 호출된다.
 */
public class VoiceRecorder {
    public enum RecordState {
        Idle,
        Recording
    }

    public interface RecordListener {
        void onRecordFailed();
        void onRecordStateChanged(RecordState state);
        void onRecordSucceeded();
    }

    static final int SAMPLE_RATE = 16000;
    static final int VOICE_LEVEL = 1500;        // 목소리로 보는 최대 진폭
    static final long MAX_WAIT_TIME = 5000;     // 목소리 없이 기다리는 시간
    static final long SILENCE_TIME = 1000;      // 목소리 뒤 조용하면 녹음 끝
    static final long MAX_RECORD_TIME = 10000;

    static VoiceRecorder instance;

    Context context;
    Handler handler;
    RecordListener listener;
    Thread recordThread;
    /**
     * Written by the caller's thread and read once per chunk by the record thread, hence volatile.
     */
    volatile boolean stopRequested;
    /**
     * Bumped by every start and every discarding stop. For example, a start makes it 1 and
     * stopRecord(true) makes it 2, so the run's later notifyResult(1, ...) sees 1 != 2 and is
     * dropped.
     */
    int session = 0;

    public static synchronized VoiceRecorder getInstance() {
        if (instance == null)
            instance = new VoiceRecorder();
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * @param filePath 저장할 WAV 파일 경로. null 이면 캐시 폴더의 기본 파일
     */
    public void startRecord(String filePath) {
        // Only one recording runs at a time. The reference is cleared by stopRecord or by
        // notifyResult on the main thread.
        if (recordThread != null)
            return;
        final String path = filePath != null ? filePath : new File(context.getCacheDir(), "voice_record.wav").getPath();
        final int currentSession = ++session;
        // Reset before the thread starts so that a stop flag left from the previous run doesn't
        // end this one at once.
        stopRequested = false;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(currentSession, path);
            }
        });
        recordThread.start();
    }

    /**
     * @param discard true 이면 결과 콜백 없이 중단
     */
    public void stopRecord(boolean discard) {
        if (recordThread == null)
            return;
        // Without discard the session is left alone, so the result for whatever was captured so
        // far is still delivered.
        if (discard)
            session++;
        // The caller blocks until the loop notices the flag, which can take up to one chunk read
        // of at least 1600 samples (100 ms).
        stopRequested = true;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        recordThread = null;
    }

    void record(int currentSession, String path) {
        // The buffer size is in samples: half the minimum byte size, since each sample has 2
        // bytes, with a floor of 1600 samples (100 ms). For example, a 1280-byte minimum gives
        // 640, the floor raises it to 1600, and AudioRecord gets 3200 bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) / 2, SAMPLE_RATE / 10);
        ArrayList<AudioBuffer> buffers = new ArrayList<AudioBuffer>();
        boolean voiceStarted = false;
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            recorder.startRecording();
            // startRecording can fail without throwing, for example when the mic is busy. The
            // return below still passes through finally, so the recorder is released.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                notifyResult(currentSession, false);
                return;
            }
            notifyRecording(currentSession);

            long startTime = SystemClock.elapsedRealtime();
            long lastVoiceTime = 0;
            while (!stopRequested) {
                // A new buffer is made for each chunk because kept chunks stay in the list.
                AudioBuffer buffer = new AudioBuffer(bufferSize);
                // A failed read ends the run as a failure even if voice was already captured.
                if (recorder.read(buffer.samples, 0, bufferSize) <= 0) {
                    voiceStarted = false;
                    break;
                }
                buffer.calcVolumeValue();
                long now = SystemClock.elapsedRealtime();
                if (buffer.volumeValue >= VOICE_LEVEL) {
                    voiceStarted = true;
                    lastVoiceTime = now;
                }
                // Once the voice has begun, quiet chunks are kept too, so up to SILENCE_TIME of
                // trailing quiet is saved. The cap is measured from startTime, so a voice that
                // begins at 4.5 s gets at most about 5.5 s.
                if (voiceStarted) {
                    buffer.recorded = true;
                    buffers.add(buffer);
                    if (now - lastVoiceTime > SILENCE_TIME || now - startTime > MAX_RECORD_TIME)
                        break;
                } else if (now - startTime > MAX_WAIT_TIME) {
                    break;
                }
            }
        } catch (IllegalStateException | IllegalArgumentException | SecurityException e) {
            // 마이크를 쓸 수 없음 (권한 없음, 다른 앱에서 사용 중)
            e.printStackTrace();
            voiceStarted = false;
        } finally {
            if (recorder != null)
                recorder.release();
        }
        // The && skips saving when no voice was kept. A plain stopRecord after the voice has begun
        // still saves the chunks captured so far.
        notifyResult(currentSession, voiceStarted && saveWavFile(path, buffers, bufferSize));
    }

    boolean saveWavFile(String path, ArrayList<AudioBuffer> buffers, int bufferSize) {
        WavFileWriter writer = new WavFileWriter();
        // 파일을 열지 못하면 writer 의 output 이 null
        if (!writer.open(path) || writer.output == null)
            return false;
        // Bytes of sample data: for example, 20 chunks × 1600 samples × 2 = 64000.
        int dataSize = buffers.size() * bufferSize * 2;
        try {
            writeTag(writer, "RIFF");
            // RIFF size is the file length minus the 8 bytes of "RIFF" and this field: 36 header
            // bytes plus the data.
            writer.writeInt(36 + dataSize);
            writeTag(writer, "WAVE");
            writeTag(writer, "fmt ");
            writer.writeInt(16);
            writer.writeShort((short)1);                // PCM
            writer.writeShort((short)1);                // mono
            writer.writeInt(SAMPLE_RATE);
            // Byte rate is samples per second × 1 channel × 2 bytes, giving 32000. The next two
            // fields are 2 bytes per frame and 16 bits per sample.
            writer.writeInt(SAMPLE_RATE * 2);
            writer.writeShort((short)2);
            writer.writeShort((short)16);
            writeTag(writer, "data");
            writer.writeInt(dataSize);
            for (AudioBuffer buffer : buffers) {
                for (short sample : buffer.samples)
                    writer.writeShort(sample);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closed in finally, so the file is closed whether writing succeeded or threw.
            writer.close();
        }
    }

    /**
     * Writes the low byte of each char; the four-letter tags are ASCII.
     */
    void writeTag(WavFileWriter writer, String tag) throws IOException {
        for (int i = 0; i < tag.length(); i++)
            writer.writeByte((byte)tag.charAt(i));
    }

    void notifyRecording(final int currentSession) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSession == session && listener != null)
                    listener.onRecordStateChanged(RecordState.Recording);
            }
        });
    }

    void notifyResult(final int currentSession, final boolean succeeded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSession != session)
                    return;
                // Clearing it here lets startRecord work again after a run that ended on its own.
                // Discarded runs never get this far, and stopRecord has already cleared the
                // reference for them.
                recordThread = null;
                if (listener == null)
                    return;
                if (succeeded)
                    listener.onRecordSucceeded();
                else
                    listener.onRecordFailed();
            }
        });
    }
}
