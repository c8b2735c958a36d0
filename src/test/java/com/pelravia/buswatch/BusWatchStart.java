/*
 * Launches BusWatchActivity under Robolectric on a 360x640dp screen with native graphics and waits
 * for stops to appear on the map. It then prints the markers, whether the zoom card is showing and
 * the favourite rows, and draws the whole window into a PNG. The wait loop and the printout share
 * markers(), which counts any view tagged with a Marker. Unlike the test base, no mock server is
 * started here.
 */
package com.pelravia.buswatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not part of the test run: launches BusWatchActivity as the launcher would,
 * runs the main looper until the stops have loaded from the TfL address the build names, prints
 * what the screen shows and saves it as target/buswatch-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BusWatchStart {

    @Test
    public void start() throws Exception {
        // An ACTION_MAIN launcher intent carries no stop code, so the activity opens on the map
        // with no stop dialog.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BusWatchActivity activity = Robolectric.buildActivity(BusWatchActivity.class, launcher).setup().get();
        View map = activity.findViewById(R.id.map);
        View loading = activity.findViewById(R.id.loading);
        // Runs up to 200 passes of 50 ms, about 10 seconds, and stops once the loading view is no
        // longer visible and at least one marker is found; on timeout it falls through and prints
        // whatever is there.
        for (int i = 0; i < 200 && (loading.getVisibility() == View.VISIBLE || markers((ViewGroup) map, false) == 0); i++) {
            // The real sleep gives work on other threads time; idle() then runs whatever has been
            // posted to the main looper.
            Thread.sleep(50);
            shadowOf(activity.getMainLooper()).idle();
        }
        System.out.println("Stops on the map:");
        markers((ViewGroup) map, true);
        System.out.println("'Zoom in' card shown: " + (activity.findViewById(R.id.card_view).getVisibility() == View.VISIBLE));
        // the fragment's root view, the RecyclerView, takes the <fragment> tag's id
        RecyclerView favourites = activity.findViewById(R.id.favouritesFragment);
        System.out.println("Favourites: " + favourites.getAdapter().getItemCount());
        // getChildCount counts only the rows laid out, so fewer rows may be printed than the
        // adapter count above.
        for (int i = 0; i < favourites.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) favourites.getChildAt(i);
            // Reads each row's first two children as TextViews, printed as "first (second)".
            System.out.println("  " + ((TextView) row.getChildAt(0)).getText() + " (" + ((TextView) row.getChildAt(1)).getText() + ")");
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality
        // argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        File png = new File("target/buswatch-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, counting views whose tag is a Marker; a tagged view's own
     * children are not searched. When print is true, each marker's title, snippet and icon are
     * written as they are found.
     */
    private static int markers(ViewGroup group, boolean print) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof Marker) {
                Marker marker = (Marker) child.getTag();
                count++;
                if (print) {
                    // The icon is shown by its resource entry name, such as ic_busstop_n.
                    System.out.println("  " + marker.getTitle() + " (" + marker.getSnippet() + "), icon "
                            + child.getResources().getResourceEntryName(marker.getIcon().resourceId));
                }
            } else if (child instanceof ViewGroup) {
                count += markers((ViewGroup) child, print);
            }
        }
        return count;
    }
}
