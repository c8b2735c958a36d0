// Stand-in for the Play services wearable data layer (the served client only forwards to Play
// services and a paired watch, which cannot be had here): a data item put
// reaches the watch's WearableListenerService as onDataChanged.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public final class DataApi {
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        WearableListenerService.deliver(client.getContext(), WearableListenerService.DATA_CHANGED,
                request.path, request.dataMap.bundle);
    }
}
