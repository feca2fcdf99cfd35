/*
 * Checks that a start reaches the broker: the harness runs until the cloud button's background
 * comes from the green drawable, failing after 10 seconds, and then the message service must
 * report a connection.
 */
package com.example.gideonk.installapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensStatusAndReachesTheBroker() {
        Phone phone = Phone.start();
        try {
            Button cloud = phone.status.get().findViewById(R.id.buttonCloud);
            phone.until(() -> shadowOf(cloud.getBackground()).getCreatedFromResId() == R.drawable.event_button_green, 10000);
            assertTrue(MqttMessageService.isConnected());
        } finally {
            phone.stop();
        }
    }
}
