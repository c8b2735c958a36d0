// Stand-in for the Google Play services client (the served one only forwards to Play services
// on the phone and a paired watch, which cannot be had here): why a connection failed. The stand-in
// client never fails to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
}
