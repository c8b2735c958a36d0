/*
 * Shows a wearable countdown to the next bus, with its route and destination, and keeps it current
 * from two inputs. The launching or re-delivered intent goes through onNewIntent, and local
 * broadcasts go through the receiver. Both read the same three extras and hand them to
 * updateViews, which formats the time and vibrates once when under a minute. The receiver is
 * registered at the end of onCreate and unregistered in onDestroy. The ambient callbacks each call
 * updateDisplay, which swaps colours and clock format to match the current mode.
 */
package com.pelravia.buswatch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.BoxInsetLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BusCountdown  extends WearableActivity {

    private TextView mClockView;
    private TextView mFirst;
    private TextView mSecond;
    private TextView route;
    private TextView destination;
    /**
     * Set after the under-a-minute vibration and cleared only in onNewIntent, so broadcast updates
     * within the same countdown do not vibrate again.
     */
    boolean vibrated =false;

    private BoxInsetLayout mContainerView;
    /**
     * A fixed 24-hour pattern used only in ambient mode; interactive mode uses the device's own
     * time format.
     */
    private static final SimpleDateFormat AMBIENT_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added to the filter in onCreate reach this receiver.
            switch (intent.getAction()) {
                case Constants.ACTION_UPDATE:

                    // A missing seconds extra defaults to -1, which updateViews treats as no
                    // countdown and answers by showing the app name.
                    double secondsToBus = intent.getDoubleExtra(Constants.EXTRA_SECONDS_TO_BUS, -1);
                    String route = intent.getStringExtra(Constants.EXTRA_ROUTE);
                    String destination = intent.getStringExtra(Constants.EXTRA_DESTINATION);
                    updateViews(secondsToBus,route, destination);
                    break;
                case Constants.ACTION_FINISH:
                   finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_countdown);

        setAmbientEnabled();

        mContainerView = (BoxInsetLayout) findViewById(R.id.container);
        mFirst = (TextView) findViewById(R.id.first);
        mSecond = (TextView) findViewById(R.id.second);
        route = (TextView) findViewById(R.id.route);
        destination = (TextView) findViewById(R.id.destination);
        mClockView = (TextView) findViewById(R.id.clock);

        // The launching intent goes through the same path as later re-deliveries, which also
        // clears the vibrated flag for a fresh countdown.
        if(getIntent() != null) {
            onNewIntent(getIntent());
        }

        // Sets the colours and clock for the current mode before any ambient callback has run.
        updateDisplay();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_UPDATE);
        intentFilter.addAction(Constants.ACTION_FINISH);

        // Registered only after every view is found, since onReceive writes to those views.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        double secondsToBus = intent.getDoubleExtra(Constants.EXTRA_SECONDS_TO_BUS, -1);
        String mRoute = intent.getStringExtra(Constants.EXTRA_ROUTE);
        String mDestination = intent.getStringExtra(Constants.EXTRA_DESTINATION);
        vibrated = false;
        updateViews(secondsToBus,mRoute, mDestination);
    }

    @SuppressLint("SetTextI18n")
    private void updateViews(double secondsToBus, String mRoute, String mDestination) {
        route.setText(mRoute);
        destination.setText(mDestination);
        if(secondsToBus > 0) {
            // Whole minutes are truncated, for example 135.7 seconds gives 2 and the remainder
            // (int)(135.7 - 120) = 15, shown as "2mins" and "15".
            int mins = (int) (secondsToBus / 60);
            if (mins > 0) {
                int secs = (int) (secondsToBus - (mins * 60));
                mFirst.setText(String.valueOf(mins) + "mins");
                // Pads to two digits, so 65 seconds shows "1mins" and "05".
                mSecond.setText(secs > 9 ? String.valueOf(secs) : "0"+ String.valueOf(secs) );
                mSecond.setVisibility(View.VISIBLE);
            } else {


                // Under a minute only seconds show, for example 42.9 becomes "42secs" and the
                // second field is hidden.
                mFirst.setText(String.valueOf((int) secondsToBus) + "secs");
                mSecond.setVisibility(View.GONE);
            }
            // Vibrate once when the bus is less than a minute away
            if(!vibrated && secondsToBus < 60) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Starts at once, buzzes 1000 ms, then two 250 ms buzzes separated by 250 ms
                // pauses; -1 means the pattern is not repeated.
                vibrator.vibrate(new long[]{0, 1000, 250, 250, 250, 250}, -1);
                vibrated = true;
            }

        }else {
            // Zero, negative or the -1 default all fall here, so the countdown area shows the app
            // name instead of a time.
            mFirst.setText(R.string.app_name);
            mSecond.setVisibility(View.GONE);

        }

    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the registration in onCreate, so the destroyed activity stops
        // getting update and finish broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        updateDisplay();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        updateDisplay();
    }

    @Override
    public void onExitAmbient() {
        updateDisplay();
        super.onExitAmbient();
    }

    /**
     * Ambient mode gets a black background with white text, while interactive mode drops the
     * background and uses busRed. The clock text is rewritten on every call, so in ambient it
     * advances with each onUpdateAmbient.
     */
    private void updateDisplay() {
        if (isAmbient()) {
            mContainerView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            setTextColor(ContextCompat.getColor(this, android.R.color.white));
            mClockView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            mClockView.setText(AMBIENT_DATE_FORMAT.format(new Date()));
        } else {
            mContainerView.setBackground(null);

            setTextColor(ContextCompat.getColor(this, R.color.busRed));
            mClockView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            mClockView.setText(DateFormat.getTimeFormat(this).format(new Date()));
        }
    }

    /**
     * Covers the four countdown views only; the clock is coloured separately by the caller.
     */
    private void setTextColor(int color){
        mFirst.setTextColor(color);
        mSecond.setTextColor(color);
        route.setTextColor(color);
        destination.setTextColor(color);
    }

}
