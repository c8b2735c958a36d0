// Stand-in for the Play services wearable data layer (the served client only forwards to Play
// services and a paired watch, which cannot be had here): a data item, named by
// its Uri (wear://node/path).
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
