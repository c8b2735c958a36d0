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

/**
 * Receives phone data items and messages and turns them into activity launches or local broadcasts
 * for BusCountdown.
 */
public class DataLayerListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Deleted items are ignored, so removing an item on the phone does not close the
            // screen.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataItem item = event.getDataItem();
                if (TextUtils.equals(item.getUri().getPath(), "/start_activity")) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    double secondsToBus = dataMap.getDouble("com.example.buswatch.extrasecondstobus");
                    String route = dataMap.getString("com.example.buswatch.extraroute");
                    String destination = dataMap.getString("com.example.buswatch.extradestination");
                    Intent startIntent = new Intent(this, BusCountdown.class);
                    // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with
                    // SINGLE_TOP sends a running BusCountdown the new data through onNewIntent.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startIntent.putExtra("com.example.buswatch.extrasecondstobus", secondsToBus);
                    startIntent.putExtra("com.example.buswatch.extraroute", route);
                    startIntent.putExtra("com.example.buswatch.extradestination", destination);
                    startActivity(startIntent);
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Short buzz each time a countdown is started, separate from the
                    // under-a-minute pattern in BusCountdown.
                    vibrator.vibrate(500);

                }else  if (TextUtils.equals(item.getUri().getPath(), "/update_activity")) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    double secondsToBus = dataMap.getDouble("com.example.buswatch.extrasecondstobus");
                    String route = dataMap.getString("com.example.buswatch.extraroute");
                    String destination = dataMap.getString("com.example.buswatch.extradestination");
                    // Local broadcast only; if BusCountdown is not running the update is dropped.
                    Intent updateIntent = new Intent("com.example.buswatch.updateactivity");
                    updateIntent.putExtra("com.example.buswatch.extrasecondstobus", secondsToBus);
                    updateIntent.putExtra("com.example.buswatch.extraroute", route);
                    updateIntent.putExtra("com.example.buswatch.extradestination", destination);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Any other message path is ignored.
        if (messageEvent.getPath().equals("/stop_activity")) {
            Intent finishIntent = new Intent("com.example.buswatch.finishctivity");
            LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
        }
    }
}
