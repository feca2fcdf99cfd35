/*
 * Carries a message exchanged with an ESP32. serialise writes the fields through
 * LEDataOutputStream, and deserialise reads them back through LEDataInputStream in exactly the
 * same order, so any change must be made in both methods. heading, hdop and fix are carried by
 * neither method.
 */
package com.example.gideonk.installapp;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ESP32Msg
{
    private static final String TAG = "ESP32Msg";

    public int msgId;
    public int duration;
    public int altitude;
    public float latitude;
    public float longitude;
    public int eventDateTime;
    public int gpsDateTime;
    public int counter;
    public int speed;
    public int heading;
    public int hdop;
    public int fix;

    public byte[] serialise()
    {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        LEDataOutputStream das = new LEDataOutputStream( bas );
        try
        {
            das.writeByte( this.msgId );

            das.writeInt( this.eventDateTime );
            das.writeInt( this.gpsDateTime );
            das.writeFloat( this.latitude );
            das.writeFloat( this.longitude );
            // Altitude is sent in steps of 5 squeezed into one signed byte. For example, 637 / 5 =
            // 127 is sent, and deserialise returns 127 * 5 = 635. Values whose quotient exceeds
            // the byte range wrap.
            das.writeByte( (byte)(this.altitude / 5) );
            // Speed is cast to a byte, so only its low 8 bits are sent. Duration and counter below
            // keep their low 16 bits.
            das.writeByte( (byte)(this.speed  ) );
            das.writeShort( (short)(this.duration ) );
            das.writeShort( (short)(this.counter ) );
            das.flush();
        }
        catch ( IOException e)
        {
            // After a write error, the bytes written so far are still returned.
            Log.e( TAG, "serialise", e);
        }

        byte[] bArray = bas.toByteArray();

        return ( bArray );
    }

    /**
     * Reads the fields in serialise's order. Returns null, after logging, when reading throws
     * IOException.
     */
    static public ESP32Msg deserialise( byte[] bArray, int length )
    {
        ByteArrayInputStream das = new ByteArrayInputStream( bArray );
        LEDataInputStream lei = new LEDataInputStream( das );
        ESP32Msg esp32Msg = new ESP32Msg();

        try
        {
            esp32Msg.msgId = lei.readByte();

            esp32Msg.eventDateTime = lei.readInt();
            esp32Msg.gpsDateTime = lei.readInt();
            esp32Msg.latitude = lei.readFloat();
            esp32Msg.longitude = lei.readFloat();
            esp32Msg.altitude = lei.readByte() * 5;
            esp32Msg.speed = lei.readByte();
            esp32Msg.duration = lei.readShort();
            esp32Msg.counter = lei.readShort();

            lei.close();
        }
        catch (IOException e)
        {
            Log.e( TAG, "deserialise", e);
            esp32Msg = null;
        }

        return( esp32Msg );
    }

}
