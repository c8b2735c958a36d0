/*
 * Receives bus countdown data from the Wearable data layer and relays it to BusCountdown. A
 * changed data item on the start path launches the activity with the values and a short vibration.
 * One on the update path is rebroadcast locally as ACTION_UPDATE for a running activity. A message
 * on the stop path broadcasts ACTION_FINISH. Start and update copy the same three DataMap keys
 * into intent extras under the same constant names, so the activity reads both alike.
 */
package com.pelravia.buswatch;

import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Only changed items are acted on; deletions fall through to an empty branch.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataItem item = event.getDataItem();
                // TextUtils.equals also copes with a null path, returning false rather than
                // throwing.
                if (TextUtils.equals(item.getUri().getPath(), Constants.START_ACTIVITY_MESSAGE_PATH)) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    // This value goes straight to the activity, which shows a countdown only when
                    // it is above zero.
                    double secondsToBus = dataMap.getDouble(Constants.EXTRA_SECONDS_TO_BUS);
                    String route = dataMap.getString(Constants.EXTRA_ROUTE);
                    String destination = dataMap.getString(Constants.EXTRA_DESTINATION);
                    Intent startIntent = new Intent(this, BusCountdown.class);
                    // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
                    // with SINGLE_TOP lets an existing BusCountdown receive onNewIntent instead of
                    // a second copy being created.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startIntent.putExtra(Constants.EXTRA_SECONDS_TO_BUS, secondsToBus);
                    startIntent.putExtra(Constants.EXTRA_ROUTE, route);
                    startIntent.putExtra(Constants.EXTRA_DESTINATION, destination);
                    startActivity(startIntent);
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // A single 500 ms buzz marks the start, separate from the activity's
                    // under-a-minute pattern.
                    vibrator.vibrate(500);

                }else  if (TextUtils.equals(item.getUri().getPath(), Constants.UPDATE_ACTIVITY_MESSAGE_PATH)) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    double secondsToBus = dataMap.getDouble(Constants.EXTRA_SECONDS_TO_BUS);
                    String route = dataMap.getString(Constants.EXTRA_ROUTE);
                    String destination = dataMap.getString(Constants.EXTRA_DESTINATION);
                    // A local broadcast reaches only a BusCountdown whose receiver is registered;
                    // with none running, the update is dropped.
                    Intent updateIntent = new Intent(Constants.ACTION_UPDATE);
                    updateIntent.putExtra(Constants.EXTRA_SECONDS_TO_BUS, secondsToBus);
                    updateIntent.putExtra(Constants.EXTRA_ROUTE, route);
                    updateIntent.putExtra(Constants.EXTRA_DESTINATION, destination);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Stopping arrives as a message rather than a data item, and messages on any other path
        // are ignored.
        if (messageEvent.getPath().equals(Constants.STOP_ACTIVITY_MESSAGE_PATH)) {
            Intent finishIntent = new Intent(Constants.ACTION_FINISH);
            LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
        }
    }
}
