// Stand-in for the Play services wearable data layer (the served client only forwards to Play
// services and a paired watch, which cannot be had here): the events of one delivery.
package com.google.android.gms.wearable;

import java.util.Collections;
import java.util.Iterator;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final DataEvent event;

    DataEventBuffer(DataEvent event) {
        this.event = event;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return Collections.singletonList(event).iterator();
    }
}
