/*
 * Robolectric tests that drive BlueToothService commands against a simulated Esp32Board and check
 * what the board receives. Each test starts a Phone, queues work by tapping a screen or calling
 * the service's static API, and then advances a scan so the board is found. It waits with until
 * for the outcome and checks board.writes, the characteristic and value of each write in order.
 * They cover Wi-Fi credentials from the settings screen, hole state, the Wi-Fi test request, paged
 * blob transfer, and the prompts shown when Bluetooth is off or location permission is denied.
 * Phone.stop runs in finally so a failed assertion does not leave the service running into the
 * next test.
 */
package com.example.gideonk.installapp;

import static com.example.gideonk.installapp.Esp32StatusTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.EditText;

import devices.Esp32Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Esp32CommandsTest {

    /**
     * Shared with GoProTest: the board stores strings as their UTF-8 bytes.
     */
    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void wifiSettingsAreWrittenToTheBoardAndKept() {
        Esp32Board board = new Esp32Board("AA:BB:CC:00:00:04", "MyESP32-wifi", -50);
        Phone phone = Phone.start();
        try {
            Intent open = new Intent(phone.app, SettingActivity.class);
            SettingActivity settings = phone.open(SettingActivity.class, open).get();
            ((EditText) settings.findViewById(R.id.editTextWiFiSsid)).setText("HomeNet");
            ((EditText) settings.findViewById(R.id.editTextWiFiPassword)).setText("secret1");
            settings.findViewById(R.id.buttonWiFiSet).performClick();
            // Before any scan time passes the command is only pending, so the status shows the
            // scanning text.
            phone.idle(50);
            assertEquals("ESP:Scanning", text(settings, R.id.textViewWiFiStatus));

            phone.scan(BlueToothService.ESP32_SCAN_TIME, board);
            phone.until(() -> text(settings, R.id.textViewWiFiStatus).equals("Success"), 5000);
            // Exactly two writes, SSID first and password second; an extra write or a different
            // order fails here.
            assertEquals(2, board.writes.size());
            assertEquals(Esp32Board.MQTT_SSID, board.writes.get(0).getKey());
            assertArrayEquals(bytes("HomeNet"), board.writes.get(0).getValue());
            assertEquals(Esp32Board.MQTT_PASSWORD, board.writes.get(1).getKey());
            assertArrayEquals(bytes("secret1"), board.writes.get(1).getValue());
            // The values are also kept in default shared preferences, which is why a newly opened
            // settings screen shows them again.
            assertEquals("HomeNet", PreferenceManager.getDefaultSharedPreferences(phone.app).getString(BlueToothService.KEY_SSID, null));
            assertEquals("secret1", PreferenceManager.getDefaultSharedPreferences(phone.app).getString(BlueToothService.KEY_PASSWORD, null));

            SettingActivity again = phone.open(SettingActivity.class, open).get();
            assertEquals("HomeNet", text(again, R.id.editTextWiFiSsid));
            assertEquals("secret1", text(again, R.id.editTextWiFiPassword));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void publicCallsWriteToTheBoardAndComplete() {
        Esp32Board board = new Esp32Board("AA:BB:CC:00:00:05", "MyESP32-calls", -50);
        Phone phone = Phone.start();
        List<Integer> completed = new ArrayList<>();
        // Collects the command code of each COMMAND_COMPLETE broadcast for id 7. Broadcasts with
        // any other id or status are ignored.
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("id", -1) == 7 && intent.getIntExtra("status", -1) == BlueToothService.COMMAND_COMPLETE) {
                    completed.add(intent.getIntExtra("command", -1));
                }
            }
        }, new IntentFilter(BlueToothService.BROADCAST_ACTION));
        try {
            // The hole state is queued before any board is in range, and the scan that follows
            // delivers it.
            BlueToothService.setHoleState((byte) 3);
            phone.scan(BlueToothService.ESP32_SCAN_TIME, board);
            phone.until(() -> completed.contains(BlueToothService.COMMAND_SET_HOLE_STATE), 5000);
            assertArrayEquals(new byte[] {3}, board.written(Esp32Board.HOLE_STATE).get(0));
            assertEquals(BlueToothService.UPDATE_STATE_COMPLETE, BlueToothService.getUpdateHoleState());

            // requestWifiTest reports true when it accepts the request; the board then sees 0x04
            // written to STATE.
            assertTrue(BlueToothService.requestWifiTest());
            phone.until(() -> completed.contains(BlueToothService.COMMAND_MQTT_REQUEST_CONNECT), 5000);
            assertArrayEquals(new byte[] {0x04}, board.written(Esp32Board.STATE).get(0));

            byte[] blob = new byte[40];
            for (int i = 0; i < blob.length; i++) {
                blob[i] = (byte) (i + 1);
            }
            BlueToothService.txBlob(blob, (byte) 9);
            phone.until(() -> completed.contains(BlueToothService.COMMAND_TX_BLOB), 5000);
            // 40 bytes go out as pages of at most 17 payload bytes: 17 + 17 + 6, so three pages.
            // Each has a three-byte header of the given id 9, the page number counting from 1, and
            // the page count 3.
            List<byte[]> pages = board.written(Esp32Board.TX_BLOB);
            assertEquals(3, pages.size());
            assertArrayEquals(concat(new byte[] {9, 1, 3}, Arrays.copyOfRange(blob, 0, 17)), pages.get(0));
            assertArrayEquals(concat(new byte[] {9, 2, 3}, Arrays.copyOfRange(blob, 17, 34)), pages.get(1));
            assertArrayEquals(concat(new byte[] {9, 3, 3}, Arrays.copyOfRange(blob, 34, 40)), pages.get(2));
            assertEquals(BlueToothService.UPDATE_STATE_COMPLETE, BlueToothService.txBlobState);
            // After the blob the service has let go of the board, so no connection is left open.
            assertTrue(!board.isConnected());
        } finally {
            phone.stop();
        }
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    @Test
    public void withBluetoothOffOrNoLocationTheScreenAsksTheUser() {
        Phone phone = Phone.start();
        try {
            StatusActivity status = phone.status.get();
            // With the adapter off, a tap must not start a scan: the state stays 0 and the screen
            // asks the user to enable Bluetooth.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            status.findViewById(R.id.buttonBT).performClick();
            phone.idle(100);
            assertEquals(0, BlueToothService.getState());
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(status).getNextStartedActivityForResult().intent.getAction());

            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // With Bluetooth on but fine location denied, a tap again does not scan and asks for
            // that one permission.
            shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            status.findViewById(R.id.buttonBT).performClick();
            phone.idle(100);
            assertEquals(0, BlueToothService.getState());
            assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    shadowOf(status).getLastRequestedPermission().requestedPermissions);
        } finally {
            phone.stop();
        }
    }
}
