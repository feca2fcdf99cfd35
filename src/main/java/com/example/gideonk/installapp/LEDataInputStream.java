/*
 * Adapts a DataInputStream, which reads big-endian, to little-endian by reversing the bytes of
 * each short and int it reads. Floats reuse readInt, so the bytes are reordered before the bits
 * become a float.
 */
package com.example.gideonk.installapp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian values, as the ESP32 sends them.
 */
public final class LEDataInputStream {

    private final DataInputStream in;

    public LEDataInputStream(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public short readShort() throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    public int readInt() throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Passes straight through with no reordering; it can return fewer than len bytes, or -1 at end
     * of stream.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
