// Stand-in for the Play services wearable data layer (the served client only forwards to Play
// services and a paired watch, which cannot be had here): the watch side. What the
// phone puts or sends is handed to the app's own subclass, declared in its manifest for the two
// actions below, by a service intent (wear://watch/path), which onStartCommand turns into
// onDataChanged or onMessageReceived.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    static final String WATCH = "watch";
    static final String DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    static void deliver(Context context, String action, String path, Bundle extras) {
        Intent intent = new Intent(action, new Uri.Builder().scheme("wear").authority(WATCH).path(path).build())
                .setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DATA_CHANGED.equals(intent.getAction())) {
            DataMap dataMap = new DataMap(intent.getExtras());
            onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(intent.getData(), dataMap))));
        } else if (MESSAGE_RECEIVED.equals(intent.getAction())) {
            onMessageReceived(new MessageEvent(intent.getData().getPath()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
