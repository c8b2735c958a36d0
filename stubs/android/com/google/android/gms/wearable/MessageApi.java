// Stand-in for the Play services wearable data layer (the served client only forwards to Play
// services and a paired watch, which cannot be had here): a message sent
// reaches the watch's WearableListenerService as onMessageReceived.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public final class MessageApi {
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        WearableListenerService.deliver(client.getContext(), WearableListenerService.MESSAGE_RECEIVED,
                path, null);
    }
}
