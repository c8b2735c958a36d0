// Stand-in for the Play services wearable data layer (the served client only forwards to Play
// services and a paired watch, which cannot be had here): typed values by key.
package com.google.android.gms.wearable;

import android.os.Bundle;

public final class DataMap {
    final Bundle bundle;

    DataMap(Bundle bundle) {
        this.bundle = bundle;
    }

    public void putDouble(String key, double value) {
        bundle.putDouble(key, value);
    }

    public double getDouble(String key) {
        return bundle.getDouble(key);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
