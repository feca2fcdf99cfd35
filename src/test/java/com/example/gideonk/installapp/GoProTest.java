/*
 * Robolectric tests of GoProActivity, which finds a GoPro's Wi-Fi SSID, password and MAC and
 * passes them to the ESP32 board. The request helper fills in the SSID and password and taps
 * Request. Empty fields make the screen read the camera over a Bluetooth scan, while a typed SSID
 * is looked up only by a Wi-Fi scan of the simulated AccessPoint list. Status text is the result
 * each test waits for. The Set and capture tests then check the exact writes the board receives,
 * in order, including the STATE request that ends each exchange.
 */
package com.example.gideonk.installapp;

import static com.example.gideonk.installapp.Esp32CommandsTest.bytes;
import static com.example.gideonk.installapp.Esp32StatusTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import devices.AccessPoint;
import devices.Esp32Board;
import devices.GoProCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoProTest {

    private static ActivityController<GoProActivity> open(Phone phone) {
        return phone.open(GoProActivity.class, new Intent(phone.app, GoProActivity.class));
    }

    /**
     * Both fields are set before the click, so the request reads whatever was typed.
     */
    private static void request(GoProActivity gopro, String ssid, String password) {
        ((EditText) gopro.findViewById(R.id.editTextGoProSsid)).setText(ssid);
        ((EditText) gopro.findViewById(R.id.editTextGoProPassword)).setText(password);
        gopro.findViewById(R.id.buttonGoProRequest).performClick();
    }

    private static String status(GoProActivity gopro) {
        return text(gopro, R.id.textViewGoProStatus);
    }

    @Test
    public void requestReadsTheCameraAndFindsItsMac() {
        GoProCamera camera = new GoProCamera("AA:BB:CC:00:01:01", "GoPro-Hero", -50, "GP-Hero", "hero-pass");
        // The MAC comes from the Wi-Fi access point whose SSID matches what the camera reports,
        // not from the camera's Bluetooth address; the neighbour network must be skipped.
        AccessPoint.inRange(new AccessPoint("Neighbour", "11:22:33:44:55:66"), new AccessPoint("GP-Hero", "d4:d9:19:aa:bb:cc"));
        Phone phone = Phone.start();
        try {
            GoProActivity gopro = open(phone).get();
            request(gopro, "", "");
            phone.scan(BlueToothService.GO_PRO_SCAN_TIME, camera);
            phone.until(() -> status(gopro).equals("GP:Got the GoPro MAC"), 5000);

            // The empty fields are filled with what the camera sent, and the name is the Bluetooth
            // device name.
            assertEquals("GP-Hero", text(gopro, R.id.editTextGoProSsid));
            assertEquals("hero-pass", text(gopro, R.id.editTextGoProPassword));
            assertEquals("GoPro-Hero", gopro.goProName);
            assertEquals("d4:d9:19:aa:bb:cc", gopro.goProMac);

            request(gopro, "", "");
            // With no camera in range the second request ends in the not-found status and not in a
            // stale success.
            phone.scan(BlueToothService.GO_PRO_SCAN_TIME);
            phone.idle(100);
            assertEquals("GP:No devices found", status(gopro));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void typedSsidIsLookedUpByWifiScan() {
        Phone phone = Phone.start();
        try {
            GoProActivity gopro = open(phone).get();
            AccessPoint.inRange(new AccessPoint("GP-Typed", "d4:d9:19:00:00:01"));
            request(gopro, "GP-Typed", "pw");
            // No Bluetooth scan is advanced here, so the MAC must come from the Wi-Fi scan alone.
            phone.until(() -> status(gopro).equals("GP:Got the GoPro MAC"), 5000);
            assertEquals("d4:d9:19:00:00:01", gopro.goProMac);

            AccessPoint.inRange(new AccessPoint("Neighbour", "11:22:33:44:55:66"));
            request(gopro, "GP-Away", "pw");
            phone.until(() -> status(gopro).equals("GP:Wi-Fi MAC not found"), 5000);

            AccessPoint.refuseScans(true);
            request(gopro, "GP-Typed", "pw");
            // Checked straight after the click with no waiting, so a refused scan must set this
            // status synchronously.
            assertEquals("GP:Wi-Fi scan failed", status(gopro));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void setWritesSsidPasswordAndMacToTheBoard() {
        Esp32Board board = new Esp32Board("AA:BB:CC:00:01:02", "MyESP32-set", -50);
        AccessPoint.inRange(new AccessPoint("GP-Set", "d4:d9:19:01:02:03"));
        Phone phone = Phone.start();
        try {
            GoProActivity gopro = open(phone).get();
            phone.scan(BlueToothService.ESP32_SCAN_TIME, board);
            // The screen's own first scan connects, makes its one STATE write, and disconnects.
            // That write is entry 0, and the indexes below start at 1.
            phone.until(() -> board.writes.size() == 1 && !board.isConnected(), 5000);

            request(gopro, "GP-Set", "set-pass");
            phone.until(() -> status(gopro).equals("GP:Got the GoPro MAC"), 5000);
            List<String> shown = new ArrayList<>();
            ((TextView) gopro.findViewById(R.id.textViewGoProStatus)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    shown.add(s.toString());
                }
            });
            gopro.findViewById(R.id.buttonGoProSet).performClick();
            // Four more writes: SSID, password, MAC, then the STATE request.
            phone.until(() -> board.writes.size() == 5, 5000);

            assertTrue(shown.contains("Success"));
            assertEquals(Esp32Board.GOPRO_SSID, board.writes.get(1).getKey());
            assertArrayEquals(bytes("GP-Set"), board.writes.get(1).getValue());
            assertEquals(Esp32Board.GOPRO_PASSWORD, board.writes.get(2).getKey());
            assertArrayEquals(bytes("set-pass"), board.writes.get(2).getValue());
            assertEquals(Esp32Board.GOPRO_MAC, board.writes.get(3).getKey());
            // The colon-separated MAC text is sent as six raw bytes, not as a string.
            assertArrayEquals(new byte[] {(byte) 0xd4, (byte) 0xd9, 0x19, 1, 2, 3}, board.writes.get(3).getValue());
            // then the board's state is requested again
            assertEquals(Esp32Board.STATE, board.writes.get(4).getKey());
            assertArrayEquals(new byte[] {0x08}, board.writes.get(4).getValue());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void captureFollowsTheBoardsFlags() {
        Esp32Board board = new Esp32Board("AA:BB:CC:00:01:03", "MyESP32-capture", -50);
        // Flag bit 0x40 is what enables the capture buttons; both start disabled until the board's
        // state arrives.
        board.flags = 0x40;
        Phone phone = Phone.start();
        try {
            ActivityController<GoProActivity> screen = open(phone);
            GoProActivity gopro = screen.get();
            assertFalse(gopro.findViewById(R.id.buttonGoProCaptureStart).isEnabled());
            phone.scan(BlueToothService.ESP32_SCAN_TIME, board);
            phone.until(() -> gopro.findViewById(R.id.buttonGoProCaptureStart).isEnabled(), 5000);
            assertTrue(gopro.findViewById(R.id.buttonGoProCaptureStop).isEnabled());
            phone.until(() -> !board.isConnected(), 5000);

            gopro.findViewById(R.id.buttonGoProCaptureStart).performClick();
            phone.until(() -> status(gopro).equals("Done") && !board.isConnected(), 5000);
            // Entry 0 is the write made when the screen connected, so start is entry 1 with 0x01
            // and stop is entry 2 with 0x02.
            assertArrayEquals(new byte[] {0x01}, board.written(Esp32Board.STATE).get(1));

            gopro.findViewById(R.id.buttonGoProCaptureStop).performClick();
            phone.until(() -> board.written(Esp32Board.STATE).size() == 3 && !board.isConnected(), 5000);
            assertArrayEquals(new byte[] {0x02}, board.written(Esp32Board.STATE).get(2));
            assertEquals("Done", status(gopro));

            board.flags = 0;
            // Pausing and resuming the screen makes it read the board's state again, and with the
            // flags now 0 both capture buttons turn off.
            screen.pause().resume();
            phone.until(() -> !gopro.findViewById(R.id.buttonGoProCaptureStart).isEnabled(), 5000);
            assertFalse(gopro.findViewById(R.id.buttonGoProCaptureStop).isEnabled());
        } finally {
            phone.stop();
        }
    }
}
