/*
 * Mirrors the little-endian reader: each short and int is byte-reversed before a DataOutputStream
 * writes it big-endian, so the low byte reaches the wire first.
 */
package com.example.gideonk.installapp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes little-endian values, as the ESP32 reads them.
 */
public final class LEDataOutputStream {

    private final DataOutputStream out;

    public LEDataOutputStream(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        // The cast keeps only the low 16 bits, so 0x1234 goes out as 34 12 and any higher bits are
        // dropped.
        out.writeShort(Short.reverseBytes((short) v));
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(Integer.reverseBytes(v));
    }

    public void writeFloat(float v) throws IOException {
        // The float's bit pattern goes through writeInt, so it is byte-reversed like any int.
        writeInt(Float.floatToIntBits(v));
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
