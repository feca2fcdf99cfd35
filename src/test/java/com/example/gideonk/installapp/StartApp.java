/*
 * Idles the app for the chosen time, then walks the Status screen's views depth first and prints
 * one line per text view with an id. Each line gives the view's entry name and text, and for a
 * button also the background's drawable and whether it is disabled.
 */
package com.example.gideonk.installapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): opens the app on the host harness, lets it run against the broker for
 * -Dstart.seconds (5 by default) and prints what the Status screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        Phone phone = Phone.start();
        try {
            // Long.getLong gives 5 when the property is missing or not a number, and
            // -Dstart.seconds=12 idles 12000 ms.
            phone.idle(Long.getLong("start.seconds", 5) * 1000);
            System.out.println("Status screen:");
            print(phone.status.get().findViewById(android.R.id.content));
        } finally {
            phone.stop();
        }
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            // Only views with an id reach this line, since getResourceEntryName needs a resource
            // id; a Button is a TextView, so buttons come here too.
            String line = view.getResources().getResourceEntryName(view.getId()) + ": \"" + ((TextView) view).getText() + "\"";
            if (view instanceof Button) {
                int drawable = shadowOf(view.getBackground()).getCreatedFromResId();
                line += drawable > 0 ? " shows " + view.getResources().getResourceEntryName(drawable) : "";
                line += view.isEnabled() ? "" : " (disabled)";
            }
            System.out.println("  " + line);
        }
    }
}
