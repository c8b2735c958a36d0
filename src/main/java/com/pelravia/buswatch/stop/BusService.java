/*
 * Follows one vehicle on its way to a stop in the background, showing a live notification and
 * sending the same data to connected wearables. onStartCommand stores the vehicle and stop from
 * the intent and starts downloadData. On its own thread, downloadData fetches the stop's arrivals
 * feed every thirty seconds, keeps the entry whose vehicleId matches, and runs updateNotification.
 * updateNotification reposts the notification every second and sends a Wearable data item each
 * time. Dismissing the notification, or four downloads without the vehicle, set the static stop
 * flag; the loops check it before rescheduling and call stopSelf when they see it.
 */
package com.pelravia.buswatch.stop;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelravia.buswatch.Bus;
import com.pelravia.buswatch.BusWatchActivity;
import com.pelravia.buswatch.Constants;
import com.pelravia.buswatch.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusService extends Service {

    public static final String EXTRA_STOP_CODE = "stopcode";
    public static final String EXTRA_STOP_NAME = "stopname";
    public static final String EXTRA_VEHICLE_ID = "vehicleId";
    private static final String TAG = "buswatch.wear";
    /**
     * Static, so it is shared by every instance in the process. Set by the receiver and by
     * downloadData, and cleared by onStartCommand.
     */
    private static boolean stop = false;
    private static final int interval = 1000;
    private static final int downloadInterval = 30000;
    /**
     * Broadcast action sent by the notification's delete intent and caught by receiver.
     */
    private static final String NOTIF_DELETE = "com.example.buswatcher.notification_deleted";
    /**
     * Broadcast action of the notification's "Leave a review" button.
     */
    private static final String REVIEW = "com.example.buswatch.review";
    /**
     * Id of the latest start command, passed to stopSelf(int) in downloadData.
     */
    private int startId;
    private Context context;
    private Handler handler;
    /**
     * Downloads since the last start command in which the vehicle was missing. It is not reset
     * when the vehicle reappears.
     */
    private int noDataCount;
    private String vehicleId;
    private String stopCode;
    private String stopName;
    private Bus bus;
    /**
     * True only until the first notification after a start command is built, so only that one
     * vibrates.
     */
    private boolean vibrate;
    private boolean finished;
    private String indicator;
    /**
     * Cleared by each start command, so the first bus found afterwards goes to the watch on the
     * start path.
     */
    private boolean wearStarted = false;
    /**
     * Whether the notification carries the review action; cleared by each start command.
     */
    private boolean reviewPrompt;
    /**
     * The "default" preferences, holding the "uses" count and the "reviewed" flag read by
     * reviewPrompt().
     */
    SharedPreferences pref;


    /**
     * On dismissal, tells the watch to stop and sets stop, so the next notification tick calls
     * stopSelf(). On the review action, records it and opens the app's store page.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NOTIF_DELETE)) {
                Log.d("BusService", "stopping service");
                stopWear();
                BusService.stop = true;
            } else if (intent.getAction().equals(REVIEW)) {
                // Recorded so that reviewPrompt() never offers the action again.
                pref.edit().putBoolean("reviewed", true).apply();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Created in onCreate, on the main thread, so every postDelayed runnable runs there.
        this.handler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIF_DELETE);
        filter.addAction(REVIEW);
        // Registered here and unregistered in onDestroy, so the actions are heard only while the
        // service exists.
        registerReceiver(receiver, filter);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(final Bundle connectionHint) {
                        // await() blocks, so the node query runs on its own thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "onConnected: " + connectionHint);
                                // Stays null until this runs; stopWear sends nothing before then.
                                nodesHashSet = new HashSet<>();
                                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                                for (Node node : nodes.getNodes()) {
                                    nodesHashSet.add(node.getId());
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d(TAG, "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult result) {
                        Log.d(TAG, "onConnectionFailed: " + result);
                    }
                })
                .addApi(Wearable.API)
                .build();

        // Connecting is asynchronous. startWear, updateWear and stopWear check isConnected and
        // send nothing until it succeeds.
        mGoogleApiClient.connect();
        pref = getSharedPreferences("default", MODE_PRIVATE);

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared so that a start after a dismissal runs the loops again.
        stop = false;
        vibrate = true;
        vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID);
        stopCode = intent.getStringExtra(EXTRA_STOP_CODE);
        stopName = intent.getStringExtra(EXTRA_STOP_NAME);
        indicator = intent.getStringExtra(BusStopFragment.EXTRA_INDICATOR);
        noDataCount = 0;
        // Starts the first download thread at once; the notification appears when that download
        // finishes.
        downloadData.run();
        wearStarted = false;
        reviewPrompt = false;
        // stopSelf(startId) later stops the service only if no newer start command has arrived
        // since.
        this.startId = startId;
        // If the process is killed, the system does not recreate the service for this start.
        return START_NOT_STICKY;
    }

    private void startWear() {
        if (mGoogleApiClient.isConnected()) {
            // The start item carries the seconds to arrival, the route and the destination.
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create(Constants.START_ACTIVITY_MESSAGE_PATH);
            putDataMapReq.getDataMap().putDouble(Constants.EXTRA_SECONDS_TO_BUS, bus.secondsToBus());
            putDataMapReq.getDataMap().putString(Constants.EXTRA_ROUTE, bus.route);
            putDataMapReq.getDataMap().putString(Constants.EXTRA_DESTINATION, bus.destination);
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
            // Set only when a request was sent, so a bus found while disconnected is sent again by
            // later downloads.
            wearStarted = true;
        }
    }

    /**
     * Sends nothing while no vehicle has been found: the notification loop also runs then.
     */
    private void updateWear() {
        if (bus != null && mGoogleApiClient.isConnected()) {
            // Same fields under the update path. updateNotification calls this every second, so
            // the countdown sent to the watch stays current.
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create(Constants.UPDATE_ACTIVITY_MESSAGE_PATH);
            putDataMapReq.getDataMap().putDouble(Constants.EXTRA_SECONDS_TO_BUS, bus.secondsToBus());
            putDataMapReq.getDataMap().putString(Constants.EXTRA_ROUTE, bus.route);
            putDataMapReq.getDataMap().putString(Constants.EXTRA_DESTINATION, bus.destination);
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
            wearStarted = true;
        }
    }

    private void stopWear() {
        // Null until onConnected's thread has listed the nodes.
        if (nodesHashSet!=null) {
            if (mGoogleApiClient.isConnected()) {
                for (String node : nodesHashSet) {
                    // The stop message goes to each node listed at connection time, with no
                    // payload.
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, node, Constants.STOP_ACTIVITY_MESSAGE_PATH, null);
                }
            }
        }
    }

    private final Runnable downloadData = new Runnable() {
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives up once the tracked bus has been missing from four downloads
                    if (noDataCount < 4) {
                        // The same feed URL format that BusAdapter uses, filled with this
                        // service's stop code.
                        String url = String.format(context.getString(R.string.bus_stop_feed),
                                stopCode,
                                context.getString(R.string.tfl_app_id),
                                context.getString(R.string.tfl_app_key)
                        );
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        Response response;
                        JSONArray arrivals;
                        Bus tempBus = null;
                        try {
                            response = client.newCall(request).execute();
                            arrivals = new JSONArray(response.body().string());
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            // A failed download neither refreshes the notification nor schedules
                            // another download.
                            return;
                        }
                        for (int i = 0; i < arrivals.length(); i++) {
                            try {
                                JSONObject JSONBus = arrivals.getJSONObject(i);
                                String tempVehicleId = JSONBus.getString("vehicleId");
                                // TextUtils.equals also treats two nulls as equal, so a null
                                // vehicleId matches an entry with null.
                                if (TextUtils.equals(tempVehicleId, vehicleId)) {
                                    tempBus = new Bus()
                                            .setRoute(JSONBus.getString("lineName"))
                                            .setNextStop(JSONBus.getString("stationName"))
                                            .setDestination(JSONBus.getString("destinationName"))
                                            .setVehicleId(vehicleId)
                                            .setEta(JSONBus.getString("expectedArrival"));

                                    // The first matching entry wins; later ones are not read.
                                    break;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (tempBus == null) {
                            // The last known bus is kept, so the notification keeps counting down
                            // from the older data.
                            noDataCount++;
                        } else {
                            bus = tempBus;
                            if (!wearStarted) {
                                startWear();
                            }

                        }

                        // Refreshes the notification from this thread right away; from then on,
                        // updateNotification repeats itself through the handler.
                        updateNotification.run();
                        if (!stop) {
                            handler.removeCallbacks(downloadData);
                            // Removing first leaves a single pending download.
                            handler.postDelayed(downloadData, downloadInterval);
                        } else {
                            // Reached when stop was set during this download.
                            stopSelf(startId);
                        }

                        Log.d("BusService", "Update requested");
                    } else {
                        // No stopSelf here; the next updateNotification tick, if one is pending,
                        // stops the service.
                        stop = true;
                    }
                }
            }).start();
        }

    };
    /**
     * Returns a bus notification, a plain placeholder while no vehicle has been found, or null.
     */
    private Notification getNotification() {
        Notification notification = null;
        if (bus != null) {
            Intent deleteIntent = new Intent(NOTIF_DELETE);
            Intent intent = new Intent(context, BusWatchActivity.class)
                    .putExtra(EXTRA_STOP_CODE, stopCode)
                    .putExtra(EXTRA_STOP_NAME, stopName)
                    .putExtra(BusStopFragment.EXTRA_INDICATOR, indicator);
            String contentTitle;
            // Before the arrival the title shows the ETA; afterwards it shows the app name, and
            // the review check runs.
            if (bus.secondsToBus() >= 0) {
                contentTitle = bus.getEta();

            } else {
                contentTitle = getString(R.string.app_name);
                if (!finished) {
                    reviewPrompt = reviewPrompt();
                }
            }

            long[] vibratePattern = null;
            if (vibrate) {
                // No delay, then 200 ms of vibration, only once per start command.
                vibratePattern = new long[]{0, 200};
                vibrate = false;
            }
            if ((bus.secondsToBus() >= 0) || !finished) {

                // Dismissing it fires NOTIF_DELETE, and tapping it opens BusWatchActivity on the
                // same stop code, name and indicator.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentText(bus.route + " - " + bus.nextStop)
                        .setContentTitle(contentTitle)
                        .setSmallIcon(R.drawable.ic_busstop_notif)
                        .setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setColor(ContextCompat.getColor(context, R.color.busRed))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(vibratePattern)
                        .setLocalOnly(true);
                // The action broadcasts REVIEW, which the receiver turns into the store page.
                if (reviewPrompt) {
                    Intent reviewAction = new Intent(REVIEW);
                    PendingIntent reviewPendingIntent = PendingIntent.getBroadcast(this, 0, reviewAction, 0);
                    builder.addAction(-1, "Leave a review", reviewPendingIntent);
                }
                notification = builder.build();
            } else {
                finished = true;
            }

        } else {
            // The placeholder has no delete intent, so dismissing it does not set stop.
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_busstop_notif)
                    .setLocalOnly(true).build();
        }
        return notification;
    }

    /**
     * Posts under id 1, so each post replaces the last one. A null notification ends this loop
     * without stopping the service.
     */
    private final Runnable updateNotification = new Runnable() {
        public void run() {
            if (!stop) {
                updateWear();
                Notification notif = getNotification();
                if (notif != null) {
                    NotificationManagerCompat.from(context).notify(1, notif);
                    handler.removeCallbacks(updateNotification);
                    handler.postDelayed(updateNotification, interval);
                }

            } else {
                // stopSelf() without an id stops the service whatever start commands came later.
                stopSelf();
            }
        }
    };
    HashSet<String> nodesHashSet;
    GoogleApiClient mGoogleApiClient;

    /**
     * While no prompt is pending, each call adds one to the stored "uses". When it reaches 10 and
     * "reviewed" is false, it turns the prompt on and stores 0: a stored 9 becomes 10, so the
     * prompt shows and 0 is saved. Once "reviewed" is true the count keeps growing.
     */
    private boolean reviewPrompt() {
        if (!this.reviewPrompt) {
            int uses = pref.getInt("uses", 0);
            boolean reviewed = pref.getBoolean("reviewed", false);
            uses++;
            if (uses >= 10) {
                if (!reviewed) {
                    this.reviewPrompt = true;
                    uses = 0;
                }
            }
            pref.edit().putInt("uses", uses).apply();
        }
        return this.reviewPrompt;
    }

}
