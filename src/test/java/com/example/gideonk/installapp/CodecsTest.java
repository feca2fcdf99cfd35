/*
 * JUnit checks on the byte codecs and small helpers the app uses. They cover the Msg and ESP32Msg
 * round trips, the FilterPieter windowed median and its reset, and how HexDumpUtils.dump lays out
 * and bounds its output.
 */
package com.example.gideonk.installapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.common.util.HexDumpUtils;

import org.junit.Test;

import java.util.Arrays;

public class CodecsTest {

    @Test
    public void msgRoundTripCarriesOnlyTheUsedBytes() {
        Msg msg = new Msg();
        byte[] payload = {1, 2, 3, (byte) 0xFE, 5};
        System.arraycopy(payload, 0, msg.data, 0, payload.length);
        msg.dataLength = (short) payload.length;

        // serialise emits only the first dataLength bytes, not the whole data buffer, so five
        // bytes go in and five come out.
        byte[] bytes = msg.serialise();
        assertArrayEquals(payload, bytes);

        Msg back = Msg.deserialise(bytes, bytes.length);
        assertEquals(payload.length, back.dataLength);
        assertArrayEquals(payload, Arrays.copyOf(back.data, back.dataLength));

        // An empty input must give an empty Msg, and an input 500 bytes longer than MSG_DATA_SIZE
        // must still come back byte for byte.
        assertEquals(0, Msg.deserialise(new byte[0], 0).serialise().length);
        byte[] large = new byte[Msg.MSG_DATA_SIZE + 500];
        Arrays.fill(large, (byte) 7);
        assertArrayEquals(large, Msg.deserialise(large, large.length).serialise());
    }

    @Test
    public void esp32MsgRoundTripKeepsEveryField() {
        ESP32Msg msg = new ESP32Msg();
        msg.msgId = 7;
        msg.eventDateTime = 1700000000;
        msg.gpsDateTime = 1700000123;
        msg.latitude = 51.5f;
        msg.longitude = -0.125f;
        msg.altitude = 125;
        msg.speed = 42;
        msg.duration = 3000;
        msg.counter = -2;

        byte[] bytes = msg.serialise();
        // 23 bytes in all: id 1, two times 4 each, latitude and longitude 4 each, altitude and
        // speed 1 each, duration and counter 2 each, with no padding.
        assertEquals(1 + 4 + 4 + 4 + 4 + 1 + 1 + 2 + 2, bytes.length);
        ESP32Msg back = ESP32Msg.deserialise(bytes, bytes.length);

        assertEquals(7, back.msgId);
        assertEquals(1700000000, back.eventDateTime);
        assertEquals(1700000123, back.gpsDateTime);
        assertEquals(51.5f, back.latitude, 0f);
        assertEquals(-0.125f, back.longitude, 0f);
        assertEquals(125, back.altitude);
        assertEquals(42, back.speed);
        assertEquals(3000, back.duration);
        // -2 survives in the two-byte counter field, so the signed value must come back as it went
        // in.
        assertEquals(-2, back.counter);
    }

    @Test
    public void filterGivesTheMedianOfTheLastSamplesAndResetClearsThem() {
        // Window of three samples. The expected outputs 0, 1, 5, 7 are the median filter's answers
        // as the window fills and then slides.
        FilterPieter filter = new FilterPieter(3);
        assertEquals(0, filter.update(5), 0);
        assertEquals(1, filter.update(1), 0);
        assertEquals(5, filter.update(9), 0);
        // 5 has left the window: the last three are 1, 9, 7
        assertEquals(7, filter.update(7), 0);

        filter.reset();
        // After reset the window is empty again, so a single sample gives 0, as the first update
        // did.
        assertEquals(0, filter.update(4), 0);
    }

    @Test
    public void hexDumpStartsAtTheOffsetInLinesOfSixteen() {
        byte[] bytes = new byte[24];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i + 0xF0);
        }
        // Offset 2 and length 18 dump bytes F2 through 03. The address counts from 0 and not from
        // the offset, and a line holds sixteen bytes with a dash after the eighth.
        assertEquals("0000: F2 F3 F4 F5 F6 F7 F8 F9 - FA FB FC FD FE FF 00 01\n"
                        + "0010: 02 03\n",
                HexDumpUtils.dump(bytes, 2, 18, false));

        // 10 + 15 = 25 runs past the 24-byte array, and a length of 0 has nothing to show, so both
        // give null and not an empty string.
        assertNull(HexDumpUtils.dump(bytes, 10, 15, false));
        assertNull(HexDumpUtils.dump(bytes, 0, 0, false));
    }
}
