/*
 * Installs MultiDex right after the base context attaches, before any other application setup.
 */
package com.pelravia.buswatch;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class BusWatchApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
