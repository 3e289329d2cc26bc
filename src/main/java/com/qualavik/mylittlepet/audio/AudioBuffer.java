/*
 * Holds a block of 16-bit samples and derives a volume figure from their peak magnitude.
 */
package com.qualavik.mylittlepet.audio;

public class AudioBuffer {
    public short[] samples;
    public boolean recorded;
    public short volumeValue;

    public AudioBuffer(int bufferSize) {
        samples = new short[bufferSize];
    }

    // 최대 진폭을 음량 값으로 쓴다
    public void calcVolumeValue() {
        int peak = 0;
        for (short sample : samples) {
            int value = Math.abs((int)sample);
            if (value > peak)
                peak = value;
        }
        // A sample of -32768 has magnitude 32768, so the peak clamps to 32767 to fit a short.
        volumeValue = (short)Math.min(peak, Short.MAX_VALUE);
    }
}
