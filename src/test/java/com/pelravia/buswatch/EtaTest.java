/*
 * Checks the arrival-time text in two places: Bus.getEta, given an eta set relative to the current
 * time, and the BusCountdown activity, started with a seconds extra and then updated through local
 * ACTION_UPDATE broadcasts. Each broadcast is followed by idling the main looper, so the receiver
 * has run before any view is read. The vibrator's shadow shows whether dropping under a minute
 * makes it buzz.
 */
package com.pelravia.buswatch;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ETA texts of the phone's list and notification (Bus) and of the watch (BusCountdown). */
@RunWith(RobolectricTestRunner.class)
public class EtaTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static String eta(double seconds) {
        Bus bus = new Bus();
        // The eta is in epoch milliseconds: 125.7 seconds gives now plus 125700 ms, computed as a
        // double.
        bus.eta = new Date().getTime() + seconds * 1000;
        return bus.getEta();
    }

    @Test
    public void busEtaInMinutesAndSecondsUntilPassed() {
        // 125.7 s reads "2mins 5secs" because the fraction is dropped and 125 s is 2 min 5 s; 45.2
        // s shows seconds only, and an eta already past shows "-".
        assertEquals("2mins 5secs", eta(125.7));
        assertEquals("45secs", eta(45.2));
        assertEquals("-", eta(-1));
    }

    private BusCountdown countdown(double seconds) {
        // setup() takes the activity through its start, so its views are already filled from the
        // extras when the assertions run.
        return Robolectric.buildActivity(BusCountdown.class, new Intent(app, BusCountdown.class)
                .putExtra(Constants.EXTRA_SECONDS_TO_BUS, seconds).putExtra(Constants.EXTRA_ROUTE, "9")).setup().get();
    }

    private void update(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Local broadcasts are delivered on the main looper, so without idling the views would
        // still hold the old values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent seconds(double seconds) {
        return new Intent(Constants.ACTION_UPDATE).putExtra(Constants.EXTRA_SECONDS_TO_BUS, seconds);
    }

    private static String text(BusCountdown countdown, int id) {
        return ((TextView) countdown.findViewById(id)).getText().toString();
    }

    @Test
    public void countdownShowsMinutesAndPaddedSecondsThenSecondsThenAppName() {
        // 125.7 s splits into "2mins" in the first field and the remaining 5 seconds, padded to
        // two digits, "05", in the second.
        BusCountdown countdown = countdown(125.7);
        assertEquals("2mins", text(countdown, R.id.first));
        assertEquals("05", text(countdown, R.id.second));
        assertEquals(View.VISIBLE, countdown.findViewById(R.id.second).getVisibility());

        // Under a minute, 42.9 s shows as "42secs" in the first field, and the second field is
        // hidden.
        update(seconds(42.9));
        assertEquals("42secs", text(countdown, R.id.first));
        assertEquals(View.GONE, countdown.findViewById(R.id.second).getVisibility());

        // An update with no seconds extra makes the first field fall back to the app name.
        update(new Intent(Constants.ACTION_UPDATE));
        assertEquals("BusWatch", text(countdown, R.id.first));
    }

    @Test
    public void countdownVibratesOnceUnderAMinute() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Starting at 120 s does not vibrate, dropping to 50 s does, and after the vibration is
        // cancelled, 40 s does not start it again.
        countdown(120);
        assertFalse(shadowOf(vibrator).isVibrating());
        update(seconds(50));
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();
        update(seconds(40));
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
