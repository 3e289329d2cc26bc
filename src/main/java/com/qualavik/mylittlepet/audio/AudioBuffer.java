package com.qualavik.mylittlepet.audio;

public class AudioBuffer {
    public short[] samples;
    public boolean recorded;
    public short volumeValue;

    public AudioBuffer(int bufferSize) {
        samples = new short[bufferSize];
    }

    public void calcVolumeValue() {
    }
}
