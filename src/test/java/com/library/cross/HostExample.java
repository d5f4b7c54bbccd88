/*
 * Shows a host Activity that creates CrossPromotion in onCreate, using the URL from the "server"
 * system property. On every resume it requests a promotion and starts the timer, and on pause it
 * pauses the timer. The run test builds and resumes that Activity and waits, through
 * CrossPromotionTest.waitFor, for a dialog. It then prints the promoted app and clicks install to
 * print the intent that was started. Without a server answering at that URL, waitFor fails after
 * its 200 rounds.
 */
package com.library.cross;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: a host app's Activity, run under Robolectric against the promotion
 * server's stand-in. Not part of the suite; run by name: mvn test -Dtest=HostExample
 * -Dserver=http://localhost:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static class MainActivity extends Activity {
        CrossPromotion crossPromotion;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            crossPromotion = new CrossPromotion(getApplicationContext(), System.getProperty("server", "http://localhost:8080/"));
        }

        @Override
        protected void onResume() {
            super.onResume();
            crossPromotion.showAd(this);
            crossPromotion.startTimer(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            crossPromotion.pauseTimer();
        }
    }

    @Test
    public void run() throws InterruptedException {
        // Sends the library's log output to the console, so its request results can be seen.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CrossPromotionTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("The dialog shows " + activity.crossPromotion.package_name + ", " + activity.crossPromotion.background_url);
        activity.crossPromotion.installButton.performClick();
        System.out.println("INSTALL NOW started " + shadowOf(activity).getNextStartedActivity().toUri(0));
    }
}
