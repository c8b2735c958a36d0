package com.pelravia.buswatch;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pelravia.buswatch.favourites.StarDB;
import com.pelravia.buswatch.stop.BusStopFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a mock TfL API on the address that the build puts in
 * R.string.bus_stop_feed; each test sets the stops and arrivals it answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BusWatchTestBase {

    protected final MockWebServer tfl = new MockWebServer();
    protected volatile MockResponse stops = new MockResponse().setBody("{\"stopPoints\": []}");
    protected volatile MockResponse arrivals = new MockResponse().setBody("[]");
    /** The paths of the arrivals requests, in order. */
    protected final List<String> arrivalRequests = new CopyOnWriteArrayList<>();

    @Before
    public void startTfl() throws Exception {
        tfl.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/StopPoint?")) {
                    return stops;
                }
                arrivalRequests.add(request.getPath());
                return arrivals;
            }
        });
        Uri feed = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.bus_stop_feed));
        tfl.start(InetAddress.getByName(feed.getHost()), feed.getPort());
    }

    @After
    public void stopTfl() throws Exception {
        tfl.shutdown();
        // StarDB keeps one helper for the process; each test has an application of its own
        ReflectionHelpers.setStaticField(StarDB.class, "mInstance", null);
    }

    /** An arrival as TfL gives it, due in the given seconds. */
    protected static String arrival(String line, String vehicle, double seconds) {
        return "{\"lineName\": \"" + line + "\", \"destinationName\": \"Aldwych\", \"vehicleId\": \"" + vehicle
                + "\", \"stationName\": \"Alpha\", \"expectedArrival\": \""
                + new org.joda.time.DateTime(new java.util.Date().getTime() + (long) (seconds * 1000)) + "\"}";
    }

    /** Runs the main looper, in step with the clock, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("timed out");
    }

    /** Moves the main looper's clock on, a second at a time, letting background work finish. */
    protected static void advance(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity of the last openStopA(). */
    protected BusWatchActivity activity;

    /** Launches the app and opens stop A as the map does, once its first download is in. */
    protected ListView openStopA() throws InterruptedException {
        activity = launch(new Intent(Intent.ACTION_MAIN));
        BusStopFragment.show(mapFragment(activity), "Alpha", "A", "Stop A");
        advance(1);
        waitUntil(() -> !arrivalRequests.isEmpty());
        advance(1);
        return dialog(activity).getDialog().findViewById(R.id.listViewBuses);
    }

    /** The stop dialog that BusStopFragment.show shows. */
    protected static DialogFragment dialog(BusWatchActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    protected static BusWatchActivity launch(Intent intent) {
        return Robolectric.buildActivity(BusWatchActivity.class, intent).setup().get();
    }

    protected static Fragment mapFragment(BusWatchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    protected static GoogleMap map(BusWatchActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment(activity).getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The stand-in map's marker rows, each tagged with its marker. */
    protected static List<View> markerRows(View view) {
        List<View> rows = new ArrayList<>();
        if (view.getTag() instanceof Marker) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.addAll(markerRows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }
}
