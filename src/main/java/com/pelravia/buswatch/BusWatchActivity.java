/*
 * Hosts the main layout and keeps its loading view in step with local broadcasts carrying
 * BusStopMapFragment's LOADING_STARTED and LOADING_FINISHED actions. When the launching intent
 * carries a stop code, it also opens that stop's dialog through BusStopFragment.show. The receiver
 * is registered in onCreate and removed in onDestroy, so it lives exactly as long as the activity.
 */
package com.pelravia.buswatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.pelravia.buswatch.map.BusStopMapFragment;
import com.pelravia.buswatch.stop.BusService;
import com.pelravia.buswatch.stop.BusStopFragment;

/**
 * The launcher: the stop map above the favourites, with a loading indicator shown while stops are
 * fetched. Opened from BusService's notification, it shows the followed stop.
 */
public class BusWatchActivity extends FragmentActivity {

    /**
     * Assigned in onCreate before the receiver is registered, so onReceive cannot run while it is
     * still null.
     */
    private View loading;

    private final BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two loading actions are registered, so any action other than
            // LOADING_STARTED is LOADING_FINISHED and hides the view.
            boolean started = BusStopMapFragment.LOADING_STARTED.equals(intent.getAction());
            loading.setVisibility(started ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_watch);
        loading = findViewById(R.id.loading);

        IntentFilter intentFilter = new IntentFilter(BusStopMapFragment.LOADING_STARTED);
        intentFilter.addAction(BusStopMapFragment.LOADING_FINISHED);
        // Going through the local broadcast manager means only broadcasts sent inside this app
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingReceiver, intentFilter);

        // A launcher intent has no stop code, so nothing opens; when one is present, the name and
        // indicator extras are passed on as they are, even if null.
        String code = getIntent().getStringExtra(BusService.EXTRA_STOP_CODE);
        if (code != null) {
            BusStopFragment.show(getSupportFragmentManager().findFragmentById(R.id.mapFragment),
                    getIntent().getStringExtra(BusService.EXTRA_STOP_NAME), code,
                    getIntent().getStringExtra(BusStopFragment.EXTRA_INDICATOR));
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate; without it the manager would keep the receiver
        // and, through it, the destroyed activity's view.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingReceiver);
        super.onDestroy();
    }
}
