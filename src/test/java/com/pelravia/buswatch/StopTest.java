/*
 * Opens stop A through the base's openStopA() and checks the arrivals list and the star, reading
 * each row as its route and ETA text. The arrivals body can be swapped between downloads, because
 * the base's dispatcher reads the field on every request. Favourites go through StarDB, whose kept
 * instance the base clears after each test; the favourites list is the RecyclerView found under
 * the fragment's id.
 */
package com.pelravia.buswatch;

import android.database.SQLException;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravia.buswatch.favourites.StarDB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A stop's live arrivals and the favourites. */
public class StopTest extends BusWatchTestBase {

    /**
     * Joins route and ETA with a space, for example "9 2mins 27secs".
     */
    private static String row(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.textViewRoute)).getText() + " "
                + ((TextView) row.findViewById(R.id.textViewETA)).getText();
    }

    @Test
    public void arrivalsListSortedOneRowAVehicleAndTicking() throws Exception {
        // V2 appears twice, at 300 s and 420 s, and the last entry has no vehicle at all.
        arrivals = new MockResponse().setBody("[" + arrival("23", "V2", 300) + ", " + arrival("9", "V1", 150)
                + ", " + arrival("23", "V2", 420) + ", {\"lineName\": \"N9\"}]");
        ListView list = openStopA();
        assertTrue(arrivalRequests.get(0).startsWith("/StopPoint/A/Arrivals?"));
        // One row per vehicle: V1 at 150 s, then V2 once; "4mins" shows that V2's 300 s entry was
        // kept rather than the 420 s one, which would read 7mins.
        assertEquals(2, list.getCount());  // V2 once, the entry with no vehicle skipped
        assertTrue(row(list, 0), row(list, 0).matches("9 2mins \\d+secs"));
        assertTrue(row(list, 1), row(list, 1).matches("23 4mins \\d+secs"));
        // Once the download is in, the progress bar is hidden.
        assertEquals(View.GONE, dialog(activity).getDialog().findViewById(R.id.progressBar).getVisibility());

        String before = row(list, 0);
        Thread.sleep(1000);
        advance(1);
        // After a real second and one second of looper time, the first row's text must have ticked
        // on.
        assertNotEquals(before, row(list, 0));
        int downloads = arrivalRequests.size();
        advance(30);
        // Within 30 s the list must fetch the arrivals again.
        waitUntil(() -> arrivalRequests.size() > downloads);
    }

    @Test
    public void failedDownloadKeepsTheList() throws Exception {
        arrivals = new MockResponse().setBody("[" + arrival("9", "V1", 150) + "]");
        ListView list = openStopA();
        assertEquals(1, list.getCount());
        // A 500 answer for the next download; afterwards the list must still show the earlier row.
        arrivals = new MockResponse().setResponseCode(500).setBody("Service Unavailable");
        int downloads = arrivalRequests.size();
        advance(30);
        waitUntil(() -> arrivalRequests.size() > downloads);
        // The extra second lets any result of the failed download reach the list before it is
        // checked.
        advance(1);
        assertEquals(1, list.getCount());
        assertTrue(row(list, 0), row(list, 0).matches("9 2mins \\d+secs"));
    }

    @Test
    public void starAddsStopToFavouritesWhichOpenIt() throws Exception {
        openStopA();
        View star = dialog(activity).getDialog().findViewById(R.id.starView);
        // Tapping the star stores the stop; the favourites list updates later, so the test waits
        // for its row.
        star.performClick();
        assertTrue(StarDB.getInstance(activity).isStarred("A"));
        final RecyclerView favourites = activity.findViewById(R.id.favouritesFragment);
        waitUntil(() -> favourites.getChildCount() == 1);
        View row = favourites.getChildAt(0);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals("Stop A", ((TextView) row.findViewById(R.id.indicator)).getText().toString());

        // The stop dialog is dismissed first, so the one found after tapping the favourite row was
        // opened by that tap.
        dialog(activity).dismiss();
        advance(1);
        row.performClick();
        advance(1);
        assertEquals("A", dialog(activity).getArguments().getString("ARG_CODE"));

        // Tapping the star again removes the stop, and the row leaves the list.
        dialog(activity).getDialog().findViewById(R.id.starView).performClick();
        assertFalse(StarDB.getInstance(activity).isStarred("A"));
        waitUntil(() -> favourites.getChildCount() == 0);
    }

    @Test
    public void starDbKeepsEachCodeOnce() {
        StarDB db = StarDB.getInstance(RuntimeEnvironment.getApplication());
        db.addStar("A", "Alpha", "Stop A");
        assertTrue(db.isStarred("A"));
        assertFalse(db.isStarred("B"));
        try {
            // The second insert of the same code must throw SQLException rather than add a
            // duplicate row.
            db.addStar("A", "Alpha", "Stop A");
            fail("a code starred twice");
        } catch (SQLException expected) {
            // the code is UNIQUE
        }
        db.removeStar("A");
        assertFalse(db.isStarred("A"));
        // After removal, no favourites are left.
        assertEquals(0, db.getFavourites().getCount());
    }
}
