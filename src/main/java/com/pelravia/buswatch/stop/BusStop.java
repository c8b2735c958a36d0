/*
 * Holds a stop's code, name, indicator, position, semicolon-separated route list and compass point
 * as public fields. fromTFL fills the first four, and lines and compassPoint stay null until their
 * setters run.
 */
package com.pelravia.buswatch.stop;

import com.google.android.gms.maps.model.LatLng;

/**
 * A class to model a bus stop.
 */
public class BusStop {
    public String code;
    public String name;
    public String indicator;
    public LatLng latLng;
    public String lines;
    public String compassPoint;


    public static BusStop fromTFL(String code, String name, String indicator, double lat, double lon) {
        BusStop busStop = new BusStop();
        busStop.code = code;
        busStop.name = name;
        busStop.indicator = indicator;
        busStop.latLng = new LatLng(lat, lon);
        return busStop;
    }

    public void setLines(String lines) {
        this.lines = lines;
    }

    public void setCompassPoint(String compassPoint) {
        this.compassPoint = compassPoint;
    }

}
