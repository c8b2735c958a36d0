/*
 * Launches BusWatchActivity against the mock feed with four stops: A with two lines and two
 * CompassPoint entries, B with one line and one compass point, C with no lines, and D with a line
 * but no properties. The map in these tests shows each marker as a view tagged with its Marker, so
 * markerRows() reads what was added. The tests wait on those rows or on the loading view, then
 * drive the camera, taps, toasts and the location permission through the activity. The stops body
 * is delayed by 300 ms so the loading view stays up long enough to be seen.
 */
package com.pelravia.buswatch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelravia.buswatch.favourites.FavouritesFragment;
import com.pelravia.buswatch.map.BusStopMapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the stops on the map, the info window and my location. */
public class MapTest extends BusWatchTestBase {

    /**
     * All four stops share one position; only their lines and additionalProperties differ, and
     * those decide whether a marker appears and which icon it gets.
     */
    private static final String STOPS = "{\"stopPoints\": ["
            + stop("A", "Alpha", "[{\"name\": \"9\"}, {\"name\": \"23\"}]",
            "{\"key\": \"Towards\", \"value\": \"Aldwych\"}, {\"key\": \"CompassPoint\", \"value\": \"N\"}, {\"key\": \"CompassPoint\", \"value\": \"S\"}")
            + ", " + stop("B", "Bravo", "[{\"name\": \"87\"}]", "{\"key\": \"CompassPoint\", \"value\": \"W\"}")
            + ", " + stop("C", "Charlie", "[]", "{\"key\": \"CompassPoint\", \"value\": \"E\"}")
            + ", " + stop("D", "Delta", "[{\"name\": \"1\"}]", "") + "]}";

    private static String stop(String code, String name, String lines, String properties) {
        // The indicator is built as "Stop " plus the code, so stop A's indicator is "Stop A",
        // which the info window and dialogs show.
        return "{\"naptanId\": \"" + code + "\", \"commonName\": \"" + name + "\", \"indicator\": \"Stop " + code
                + "\", \"lat\": 51.507, \"lon\": -0.123, \"lines\": " + lines + ", \"additionalProperties\": [" + properties + "]}";
    }

    private BusWatchActivity launchWithStops() throws Exception {
        stops = new MockResponse().setBody(STOPS).setBodyDelay(300, TimeUnit.MILLISECONDS);
        final BusWatchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Three rows rather than four, because C has no lines.
        waitUntil(() -> markerRows(activity.findViewById(R.id.map)).size() == 3);
        return activity;
    }

    private static String icon(View row) {
        return row.getResources().getResourceEntryName(((Marker) row.getTag()).getIcon().resourceId);
    }

    @Test
    public void launcherShowsMapAndFavourites() {
        BusWatchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Confirms that the app runs under BusWatchApp as its application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BusWatchApp);
        assertTrue(mapFragment(activity) instanceof BusStopMapFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.favouritesFragment) instanceof FavouritesFragment);
        assertTrue(activity.findViewById(R.id.map).isShown());
        assertTrue(activity.findViewById(R.id.favouritesFragment).isShown());
    }

    @Test
    public void stopsAroundLondonShowAsMarkersByCompassPoint() throws Exception {
        stops = new MockResponse().setBody(STOPS).setBodyDelay(300, TimeUnit.MILLISECONDS);
        final BusWatchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        final View loading = activity.findViewById(R.id.loading);
        // Seeing the view go visible and then gone means both the started and finished broadcasts
        // arrived; the 300 ms delay keeps the first state long enough to be caught.
        waitUntil(() -> loading.getVisibility() == View.VISIBLE);
        waitUntil(() -> loading.getVisibility() == View.GONE);

        // The first request is for the stops, and its query begins with the fixed latitude and
        // longitude the map starts at.
        String request = tfl.takeRequest().getPath();
        assertTrue(request, request.startsWith("/StopPoint?lat=51.5068048&lon=-0.1231687&"));
        List<View> rows = markerRows(activity.findViewById(R.id.map));
        assertEquals(3, rows.size());  // Charlie has no lines
        // A has N and then S, and the first CompassPoint wins; B gives W, and D, with no compass
        // point, gets the plain icon. The rows follow feed order, minus C.
        assertEquals("ic_busstop_n", icon(rows.get(0)));  // the first CompassPoint
        assertEquals("ic_busstop_w", icon(rows.get(1)));
        assertEquals("ic_busstop", icon(rows.get(2)));
        // Each marker row's text is the stop's commonName.
        assertEquals("Delta", ((TextView) rows.get(2)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.card_view).getVisibility());
        // At the starting zoom of 16 the 'Zoom in' card stays hidden.
        assertEquals(16f, map(activity).getCameraPosition().zoom, 0);
    }

    @Test
    public void belowStartZoomMarkersClearAndTheCameraIsKept() throws Exception {
        BusWatchActivity activity = launchWithStops();
        LatLng bank = new LatLng(51.5133, -0.0890);
        // Zoom 15 is below the starting 16, so the markers are cleared and the card is shown.
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(bank, 15));
        advance(1);
        assertEquals(0, markerRows(activity.findViewById(R.id.map)).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view).getVisibility());

        // A fresh launch must come back to the same target and zoom, so the camera is kept across
        // activities.
        CameraPosition restored = map(launch(new Intent(Intent.ACTION_MAIN))).getCameraPosition();
        assertEquals(bank.latitude, restored.target.latitude, 0);
        assertEquals(bank.longitude, restored.target.longitude, 0);
        assertEquals(15f, restored.zoom, 0);
    }

    @Test
    public void tappingAMarkerShowsTipAndInfoWindowThatOpensTheStop() throws Exception {
        BusWatchActivity activity = launchWithStops();
        ViewGroup map = activity.findViewById(R.id.map);
        // The first tap on stop A shows the tip toast and the info window, whose grid has two
        // children, the second reading "23", and whose code field shows the indicator.
        markerRows(map).get(0).performClick();
        assertEquals("Tap again to open the live arrivals", ShadowToast.getTextOfLatestToast());
        View window = activity.findViewById(R.id.gridLayout);
        assertEquals(2, ((ViewGroup) window).getChildCount());
        assertEquals("23", ((TextView) ((ViewGroup) window).getChildAt(1)).getText().toString());
        assertEquals("Stop A", ((TextView) activity.findViewById(R.id.stopCode)).getText().toString());

        ((View) window.getParent()).performClick();
        // Clicking the info window's parent opens the stop; after a second the dialog holds code
        // "A".
        advance(1);
        assertEquals("A", dialog(activity).getArguments().getString("ARG_CODE"));

        // Clearing the toasts means a null latest toast proves that the next tap, made after a
        // stop was opened, shows no tip.
        ShadowToast.reset();
        markerRows(map).get(1).performClick();
        assertNull("the tip is off once a stop was opened", ShadowToast.getLatestToast());
    }

    @Test
    public void grantingLocationEnablesMyLocationButton() throws Exception {
        BusWatchActivity activity = launchWithStops();
        // The launch asked for fine location; granting it and passing the result back is what
        // enables my location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5033);
        here.setLongitude(-0.1196);
        // With a simulated fix, the map's first child is the my location button, and clicking it
        // centres the camera on the fix at zoom 17.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        View button = ((ViewGroup) activity.findViewById(R.id.map)).getChildAt(0);
        assertTrue(button.isShown());
        button.performClick();
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(51.5033, camera.target.latitude, 0);
        assertEquals(17f, camera.zoom, 0);
    }
}
