/*
 * Robolectric test of the bottom navigation bar: select picks an item and returns the intent the
 * activity started. The test walks from the status screen to settings, from settings to the GoPro
 * screen, and back to status, opening each target activity from the intent the previous one
 * produced.
 */
package com.example.gideonk.installapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static Intent select(Activity activity, int item) {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(item);
        // Selecting an item only records the start request under Robolectric; the next screen is
        // opened by phone.open.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bottomBarMovesBetweenTheScreens() {
        Phone phone = Phone.start();
        try {
            Intent wifi = select(phone.status.get(), R.id.navigation_wifi);
            assertEquals(SettingActivity.class.getName(), wifi.getComponent().getClassName());

            SettingActivity settings = phone.open(SettingActivity.class, wifi).get();
            Intent gopro = select(settings, R.id.navigation_gopro);
            assertEquals(GoProActivity.class.getName(), gopro.getComponent().getClassName());

            GoProActivity goPro = phone.open(GoProActivity.class, gopro).get();
            Intent status = select(goPro, R.id.navigation_status);
            assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
        } finally {
            phone.stop();
        }
    }
}
