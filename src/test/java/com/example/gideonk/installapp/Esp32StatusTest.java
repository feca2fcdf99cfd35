/*
 * Robolectric tests of how StatusActivity and MapActivity show an ESP32 board found by a Bluetooth
 * scan. The text and drawable helpers read a view's text and the drawable resource its background
 * was built from, so colours are checked by resource id. Each test taps the connect button,
 * advances a simulated scan with the boards in range, and waits until the screen reflects the
 * board's reported state. Esp32CommandsTest and GoProTest reuse text.
 */
package com.example.gideonk.installapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import devices.Esp32Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Esp32StatusTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int drawable(Activity activity, int id) {
        // Compares the resource the background was created from, not the pixels, so any view that
        // sets its background from the same resource passes.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectChoosesTheStrongestBoardAndShowsItsState() {
        Esp32Board weak = new Esp32Board("AA:BB:CC:00:00:01", "MyESP32-weak", -80);
        Esp32Board strong = new Esp32Board("AA:BB:CC:00:00:02", "MyESP32-strong", -40);
        strong.flags = 0x21; // GPS and MQTT Wi-Fi
        strong.counter = 42;
        strong.latitude = 52.25f;
        strong.longitude = 4.5f;
        strong.accuracy = 200;
        strong.time = 1700000000;
        strong.filesToSend = 5;
        strong.filesSent = 3;

        Phone phone = Phone.start();
        try {
            StatusActivity status = phone.status.get();
            status.findViewById(R.id.buttonBT).performClick();
            // Both boards advertise during the same scan, and only the one with the stronger
            // signal, -40 against -80, must be connected.
            phone.scan(BlueToothService.ESP32_SCAN_TIME, weak, strong);
            phone.until(() -> text(status, R.id.textViewStatusEsp32Counter).equals("42"), 5000);

            assertTrue(weak.writes.isEmpty());
            // The single write after connecting is 0x08 to STATE; the weaker board gets no writes
            // at all.
            assertArrayEquals(new byte[] {0x08}, strong.written(Esp32Board.STATE).get(0));
            assertEquals("Connected", text(status, R.id.buttonBT));
            assertEquals(R.drawable.event_button_green, drawable(status, R.id.buttonBT));
            assertEquals("52.25", text(status, R.id.textViewStatusEsp32Latitude));
            assertEquals("4.5", text(status, R.id.textViewStatusEsp32Longitude));
            assertEquals("200", text(status, R.id.textViewStatusEsp32Accuracy));
            // time is in epoch seconds, shown in GMT as day-month-year and then hours, minutes and
            // seconds.
            assertEquals("14-11-2023 22:13:20 GMT", text(status, R.id.textViewStatusEsp32DateTime));
            // Shown as files sent over files to send.
            assertEquals("3/5", text(status, R.id.textViewStatusEsp32NoMsg));
            assertEquals(R.drawable.event_button_green, drawable(status, R.id.buttonStatusEsp32Gps));
            assertEquals(R.drawable.event_button_green, drawable(status, R.id.buttonStatusEsp32MqttWifi));
            assertEquals(R.drawable.event_button_red, drawable(status, R.id.buttonStatusEsp32Mqtt));
            assertEquals(R.drawable.event_button_red, drawable(status, R.id.buttonStatusEsp32Pumping));
            assertEquals(R.drawable.event_button_red, drawable(status, R.id.buttonStatusEsp32GoProWifi));
            assertTrue(status.findViewById(R.id.buttonStatusEsp32Map).isEnabled());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void withNoBoardTheButtonStaysGrey() {
        Phone phone = Phone.start();
        try {
            StatusActivity status = phone.status.get();
            status.findViewById(R.id.buttonBT).performClick();
            phone.idle(100);
            // Yellow while the scan runs; once the scan time ends with no board, the button
            // returns to grey with the "Connect" label.
            assertEquals(R.drawable.event_button_yellow, drawable(status, R.id.buttonBT));
            phone.scan(BlueToothService.ESP32_SCAN_TIME);
            phone.idle(100);

            assertEquals("Connect", text(status, R.id.buttonBT));
            assertEquals(R.drawable.event_button_grey, drawable(status, R.id.buttonBT));
            assertEquals("-", text(status, R.id.textViewStatusEsp32Counter));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aSecondTapScansForItsWholeTime() {
        Esp32Board board = new Esp32Board("AA:BB:CC:00:00:06", "MyESP32-late", -50);
        Phone phone = Phone.start();
        try {
            StatusActivity status = phone.status.get();
            status.findViewById(R.id.buttonBT).performClick();
            phone.scan(BlueToothService.ESP32_SCAN_TIME / 2);
            status.findViewById(R.id.buttonBT).performClick();
            // Past the end of the first scan's time, the second scan still runs.
            phone.scan(BlueToothService.ESP32_SCAN_TIME * 6 / 10);
            // The board is in range only after 1.1 scan times have passed. Only the second scan,
            // started at 0.5, still covers that, so connecting proves the tap restarted the scan.
            phone.scan(BlueToothService.ESP32_SCAN_TIME / 2, board);
            phone.until(() -> text(status, R.id.buttonBT).equals("Connected"), 5000);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void mapShowsTheBoardAndFollowsIt() {
        Esp32Board board = new Esp32Board("AA:BB:CC:00:00:03", "MyESP32-map", -50);
        board.latitude = 52f;
        board.longitude = 4f;
        Phone phone = Phone.start();
        try {
            StatusActivity status = phone.status.get();
            status.findViewById(R.id.buttonBT).performClick();
            phone.scan(BlueToothService.ESP32_SCAN_TIME, board);
            phone.until(() -> status.findViewById(R.id.buttonStatusEsp32Map).isEnabled(), 5000);

            status.findViewById(R.id.buttonStatusEsp32Map).performClick();
            Intent intent = shadowOf(status).getNextStartedActivity();
            // The board moves after the intent is built. The map still opens at 52, the position
            // the intent was made with, and then follows the board.
            board.latitude = 53f;
            MapActivity map = phone.open(MapActivity.class, intent).get();
            assertEquals(52, map.mMarker.getPosition().latitude, 1e-6);

            phone.until(() -> map.mMarker.getPosition().latitude == 53, 5000);
            board.latitude = 54f;
            board.longitude = 5f;
            // sendState pushes the new position without waiting for the map's own updates, so the
            // marker must move within 100 ms of idle time.
            board.sendState();
            phone.idle(100);
            LatLng position = map.mMarker.getPosition();
            assertEquals(54, position.latitude, 1e-6);
            assertEquals(5, position.longitude, 1e-6);
        } finally {
            phone.stop();
        }
    }
}
