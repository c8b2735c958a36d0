/*
 * Builds the inner contents of a map marker's info window from bus stop data. A marker is resolved
 * to a stop in two steps, through the maps given to the setters: marker to stop code, then stop
 * code to BusStop. Both maps must be set before the map asks for contents. Until then, or for a
 * marker with no stop, the lookup yields null or throws, and null is returned.
 */
package com.pelravia.buswatch.map;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelravia.buswatch.R;
import com.pelravia.buswatch.stop.BusStop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.HashBiMap;

class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Context context;
    private HashBiMap<String, BusStop> allBusStopsMap;
    private HashBiMap<Marker, String> allMarkersMap;

    public InfoWindowAdapter(Context context) {
        this.context = context;

    }

    /**
     * Returning null keeps the map's default window frame, so the map then asks getInfoContents
     * for the inner view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        try {
            // A marker missing from allMarkersMap gives a null code, which then finds no stop, so
            // busStop is null.
            final BusStop busStop = allBusStopsMap.get(allMarkersMap.get(marker));
            if (busStop != null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated without a parent, because the map itself places the returned view.
                View view = inflater.inflate(R.layout.infowindow, null, false);
                TextView stopName = (TextView) view.findViewById(R.id.stopName);
                TextView stopCode = (TextView) view.findViewById(R.id.stopCode);
                GridLayout gridLayout= (GridLayout) view.findViewById(R.id.gridLayout);
                stopName.setText(busStop.name);
                stopCode.setText(busStop.indicator);
                // lines holds route names separated by semicolons, and each name becomes its own
                // grid cell: "12;88" gives two cells. A stop whose lines was never set throws here
                // and ends in the catch below.
                String[] lines = busStop.lines.split(";");
                for (String line : lines) {
                    // The grid is passed as parent so the cell gets grid layout parameters, but it
                    // is not attached, because addView follows.
                    TextView textView = (TextView) inflater.inflate(R.layout.busstop_line, gridLayout, false);
                    textView.setText(line);
                    gridLayout.addView(textView);
                }
                return view;
            }
        } catch (Exception e){
            // Any failure, such as an unset map or a missing view, falls through to the null
            // return.
            e.printStackTrace();
        }
        return null;
    }

    public void setAllBusStopsMap(HashBiMap<String, BusStop> allBusStopsMap) {
        this.allBusStopsMap = allBusStopsMap;
    }

    public void setAllMarkersMap(HashBiMap<Marker, String> allMarkersMap) {
        this.allMarkersMap = allMarkersMap;
    }
}
