package com.example.gideonk.installapp;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds a message payload together with its database row id, topic and QoS.
 */
public final  class Msg {


    private static final  String TAG  = "Msg";

    /**
     * Default buffer capacity; dataLength records how many bytes of it are in use.
     */
    static final short MSG_DATA_SIZE = 1024;

    public long    dbId;
    public Long    devId;



    public byte[]  data;
    public short   dataLength;


    public  String topic;
    public int     qos;

    public  int     state;

    Msg() {
        data = new byte[MSG_DATA_SIZE];
        dataLength = 0;
    }

    public  byte[] serialise() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        LEDataOutputStream dos = new LEDataOutputStream( baos );

        // send/flush the data to the byteArrayOutputStream, so we can extract the byte array
        try {
            // Only the first dataLength bytes are written, so the unused part of the buffer is
            // never sent.
            dos.write(data,0,dataLength);
            dos.flush();

        } catch (IOException e) {

            Log.e(TAG, "serialise", e);
        }
        // extract the byte array
        return baos.toByteArray();

    }

    public  static Msg deserialise(byte[] bytes, int length) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        LEDataInputStream dis = new LEDataInputStream(in);
        Msg msg = new Msg();

        try {

            // A longer payload gets a buffer of its own length; read returns -1 on an empty
            // stream, which is stored as a dataLength of 0.
            if (length > msg.data.length) {
                msg.data = new byte[length];
            }
            msg.dataLength = (short)Math.max(dis.read(msg.data, 0, length), 0);
            dis.close();

        } catch (IOException e) {

            Log.e(TAG, "deserialise", e);
        }
        return msg;
    }
}
