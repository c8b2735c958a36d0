// Stand-in for Google Maps (a renderer, not served): the visible region around the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** Only the centre of the visible region is kept: the camera's target. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(camera.target, camera.target));
    }
}
