// Stand-in for the Google Play services client (the served one only forwards to Play services
// on the phone and a paired watch, which cannot be had here): an API that a client is built for.
package com.google.android.gms.common.api;

public final class Api {
}
