/*
 * Runs BusService against the mock feed from the base class and reads what it posts as
 * notification 1: the countdown title, the route and stop text, and the content, delete and review
 * intents. start() builds the service and waits until an arrivals request has gone out and the
 * notification exists. deliverToWatch() acts as the watch by passing every service intent the app
 * started to DataLayerListenerService, which leads to BusCountdown. A real sleep followed by
 * advance() moves both the wall clock behind the ETA and the looper clock behind the service's
 * timers.
 */
package com.pelravia.buswatch;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravia.buswatch.stop.BusService;
import com.pelravia.buswatch.stop.BusStopFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following a bus in a notification, and the watch's countdown. */
public class FollowTest extends BusWatchTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that later steps can send the same service another start command or check whether it
     * stopped itself.
     */
    private ServiceController<BusService> service;

    /**
     * Asks the service to follow vehicle V1 at stop A, with the name and indicator that a reopened
     * stop should show.
     */
    private static Intent followV1() {
        return new Intent(RuntimeEnvironment.getApplication(), BusService.class)
                .putExtra(BusService.EXTRA_VEHICLE_ID, "V1").putExtra(BusService.EXTRA_STOP_CODE, "A")
                .putExtra(BusService.EXTRA_STOP_NAME, "Alpha").putExtra(BusStopFragment.EXTRA_INDICATOR, "Stop A");
    }

    private void start(Intent intent) throws Exception {
        // Flags 0 and start id 1; the review test later sends a second command with start id 2.
        service = Robolectric.buildService(BusService.class, intent).create().startCommand(0, 1);
        // Both are needed: the request shows that the first download went out, and the
        // notification shows that its result was posted.
        waitUntil(() -> !arrivalRequests.isEmpty() && notification() != null);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Plays the watch: runs DataLayerListenerService on each item or message the phone sent. */
    private void deliverToWatch() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop ends once every
        // queued intent has been handled by a fresh listener service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(DataLayerListenerService.class, intent).create().startCommand(0, 1);
        }
        // Runs whatever those services posted to the main looper before the test reads the result.
        idleMainLooper();
    }

    private static void idleMainLooper() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAnArrivalFollowsItInANotificationThatOpensTheStop() throws Exception {
        // V1 on route 9 is due in 150 s and V2 on route 23 in 300 s; sorted by ETA, V1 is row 0,
        // so the click follows it.
        arrivals = new MockResponse().setBody("[" + arrival("9", "V1", 150) + ", " + arrival("23", "V2", 300) + "]");
        ListView list = openStopA();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The click only queues the service intent, so the test takes it and runs it itself.
        start(shadowOf(app).getNextStartedService());

        // 150 s minus the time taken to open the stop still reads as 2 minutes and some seconds.
        assertTrue(title(), title().matches("2mins \\d+secs"));
        assertEquals("9 - Alpha", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String before = title();
        // The real second moves the time that the ETA is measured against, and advance() lets the
        // service redraw, so the title must change.
        Thread.sleep(1000);
        advance(1);
        assertFalse(before.equals(title()));
        int downloads = arrivalRequests.size();
        // Within 30 more seconds of looper time, the service must download the arrivals again.
        advance(30);
        waitUntil(() -> arrivalRequests.size() > downloads);

        // The content intent must start BusWatchActivity with the stop extras, so the relaunched
        // activity shows stop A's dialog with the name and indicator that were followed.
        notification().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BusWatchActivity.class.getName(), open.getComponent().getClassName());
        BusWatchActivity opened = launch(open);
        advance(1);
        DialogFragment stop = dialog(opened);
        assertEquals("Alpha", ((TextView) stop.getDialog().findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Stop A", ((TextView) stop.getDialog().findViewById(R.id.textViewCode)).getText().toString());
    }

    @Test
    public void watchCountsDownUntilTheNotificationIsSwipedAway() throws Exception {
        arrivals = new MockResponse().setBody("[" + arrival("9", "V1", 150) + "]");
        start(followV1());
        deliverToWatch();
        // The listener service starts BusCountdown; 150 s shows "2mins", and the route and
        // destination come from the arrival's lineName and destinationName.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BusCountdown.class.getName(), started.getComponent().getClassName());
        BusCountdown countdown = Robolectric.buildActivity(BusCountdown.class, started).setup().get();
        TextView seconds = countdown.findViewById(R.id.second);
        assertEquals("2mins", ((TextView) countdown.findViewById(R.id.first)).getText().toString());
        assertEquals("9", ((TextView) countdown.findViewById(R.id.route)).getText().toString());
        assertEquals("Aldwych", ((TextView) countdown.findViewById(R.id.destination)).getText().toString());

        String before = seconds.getText().toString();
        Thread.sleep(1000);
        advance(1);
        deliverToWatch();
        assertFalse(before.equals(seconds.getText().toString()));

        // Swiping the notification away sends its delete intent; once the watch gets the result
        // the countdown is finishing, and one more second lets the service stop itself.
        notification().deleteIntent.send();
        idleMainLooper();
        deliverToWatch();
        assertTrue(countdown.isFinishing());
        advance(1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void titleIsTheAppNameOnceTheBusHasPassed() throws Exception {
        // An arrival 10 s in the past leaves the app name as the title while the text still gives
        // the route and stop.
        arrivals = new MockResponse().setBody("[" + arrival("9", "V1", -10) + "]");
        start(followV1());
        assertEquals("BusWatch", title());
        assertEquals("9 - Alpha", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void vehicleMissingFourTimesEndsTheService() throws Exception {
        // The feed only has V2, so every download misses V1; after four misses the service must
        // stop, with exactly four arrivals requests made.
        arrivals = new MockResponse().setBody("[" + arrival("9", "V2", 150) + "]");
        start(followV1());
        // Steps one second at a time, for up to 150 s, so the loop ends as soon as the service
        // stops and no extra downloads are counted.
        for (int i = 0; i < 150 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            advance(1);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(4, arrivalRequests.size());
    }

    @Test
    public void reviewIsOfferedOnTheTenthUseUntilReviewed() throws Exception {
        SharedPreferences pref = app.getSharedPreferences("default", Context.MODE_PRIVATE);
        // With 9 stored uses, this start makes the tenth: the notification gets the review action
        // and the counter goes back to 0.
        pref.edit().putInt("uses", 9).apply();
        arrivals = new MockResponse().setBody("[" + arrival("9", "V1", -10) + "]");
        start(followV1());
        Notification.Action review = notification().actions[0];
        assertEquals("Leave a review", review.title.toString());
        assertEquals(0, pref.getInt("uses", -1));

        // Sending the action sets the reviewed flag and opens the app's store page.
        review.actionIntent.send();
        idleMainLooper();
        assertTrue(pref.getBoolean("reviewed", false));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelravia.buswatch", store.getDataString());

        // The counter goes back to 9 and the service gets a second start command; because the app
        // has been reviewed, the next notification has no actions.
        pref.edit().putInt("uses", 9).apply();
        service.startCommand(0, 2);
        advance(2);
        assertNull(notification().actions);
    }
}
