// Stand-in for the Google Play services client (the served one only forwards to Play services
// on the phone and a paired watch, which cannot be had here): a call's result, here known at once.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
