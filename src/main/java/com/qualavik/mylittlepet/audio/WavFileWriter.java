package com.qualavik.mylittlepet.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Writes binary values to a buffered file stream in little-endian byte order. open creates missing
 * parent directories and the stream; the write methods need a successful open first, and close
 * releases the stream so the writer can be opened again. The multi-byte writers share one 8-byte
 * scratch buffer that the put helpers fill.
 */
public class WavFileWriter {
    BufferedOutputStream output;
    String filename;

    byte[] buffer = new byte[8];

    /**
     * Low half first: 0x12345678 lands as bytes 78 56 34 12 starting at offset.
     */
    void putInt(int value, byte[] buffer, int offset) {
        putShort((short)(value), buffer, offset);
        putShort((short)(value >>> 16), buffer, offset + 2);
    }
    /**
     * Low 32 bits go to offset and high 32 bits to offset+4, keeping the little-endian order.
     */
    void putLong(long value, byte[] buffer, int offset) {
        putInt((int)(value), buffer, offset);
        putInt((int)(value >>> 32), buffer, offset + 4);
    }
    void putShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value);
        buffer[offset+1] = (byte)(value >>> 8);
    }

    /**
     * Closing an unopened writer does nothing; an I/O error on close is printed and the stream is
     * dropped anyway.
     */
    public void close() {
        if(output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Returns false without changes when a stream is already open. The name must contain '/',
     * because lastIndexOf returning -1 would make substring throw.
     */
    public boolean open(String filename) {
        if(output == null) {
            this.filename = filename;

            String path = filename.substring(0, filename.lastIndexOf('/'));
            File f = new File(path);
            f.mkdirs();
            try {
                FileOutputStream fileStream = new FileOutputStream(filename);
                output = new BufferedOutputStream(fileStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    output = null;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public void writeByte(byte value) throws IOException {
        output.write(value);
    }
    public void writeDouble(double value) throws IOException {
        // Stores the raw IEEE 754 bit pattern as eight little-endian bytes.
        long longValue = Double.doubleToLongBits(value);
        writeLong(longValue);
    }
    public void writeInt(int value) throws IOException {
        putInt(value, buffer, 0);
        output.write(buffer, 0, 4);
    }

    public void writeLong(long value) throws IOException {
        putLong(value, buffer, 0);
        output.write(buffer, 0, 8);
    }
    public void writeShort(short value) throws IOException {
        putShort(value, buffer, 0);
        output.write(buffer, 0, 2);
    }
    public void writeString(String value) throws IOException, UnsupportedEncodingException {
        byte[] bytes = value.getBytes("UTF-8");
        // The prefix is the UTF-8 byte count, not the character count; the short cast keeps only
        // 16 bits, so 70000 bytes would record 4464.
        writeShort((short)bytes.length);
        output.write(bytes);
    }
}
