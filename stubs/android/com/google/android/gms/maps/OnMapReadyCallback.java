// Stand-in for Google Maps (a renderer, not served): the callback that getMapAsync calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
