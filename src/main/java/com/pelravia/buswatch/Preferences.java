/*
 * Persists the map's last camera target and zoom, and a one-time tip flag, in the default
 * SharedPreferences. When nothing has been saved yet, the camera falls back to fixed London
 * coordinates and the start_zoom integer resource.
 */
package com.pelravia.buswatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Preferences {

    private final static LatLng LONDON = new LatLng(51.5068048, -0.1231687);
    private final SharedPreferences pref;
    private final Context context;

    public Preferences(Context context) {
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    public void saveCameraPosition(CameraPosition cameraPosition){
        // SharedPreferences has no double type. Storing the raw long bits keeps full coordinate
        // precision, and getCameraPosition reverses it with longBitsToDouble.
        pref.edit().putLong("LAST_LAT", Double.doubleToLongBits(cameraPosition.target.latitude))
                .putLong("LAST_LNG", Double.doubleToLongBits(cameraPosition.target.longitude))
                .putFloat("LAST_ZOOM", cameraPosition.zoom).apply();

    }

    public CameraUpdate getCameraPosition(){
        double lat = Double.longBitsToDouble(pref.getLong("LAST_LAT", Double.doubleToLongBits(LONDON.latitude)));
        double lng = Double.longBitsToDouble(pref.getLong("LAST_LNG", Double.doubleToLongBits(LONDON.longitude)));
        LatLng target = new LatLng(lat, lng);
        // Only the zoom default comes from a resource. The saved zoom is a float, so it keeps
        // fractional levels.
        float zoom = pref.getFloat("LAST_ZOOM", context.getResources().getInteger(R.integer.start_zoom));

        return  CameraUpdateFactory.newLatLngZoom(target, zoom);
    }

    public boolean showFragmentTip(){
        return pref.getBoolean("showFragmentTip", true);
    }

    /**
     * Only ever writes false. Nothing in this class sets the tip back to shown.
     */
    public void setShowFragmentTip(){
        pref.edit().putBoolean("showFragmentTip", false).apply();
    }
}
