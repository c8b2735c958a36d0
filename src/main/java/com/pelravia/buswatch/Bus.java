/*
 * A bus arrival record. It holds the vehicle, stop, route and destination strings, plus an ETA
 * stored as epoch milliseconds. The ETA is turned into a countdown string relative to the current
 * clock.
 */
package com.pelravia.buswatch;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;

public class Bus implements Serializable {

    public String vehicleId;
    public String nextStop;
    public String route;
    /**
     * Epoch milliseconds. It is filled only by setEta, and stays 0 until that is called.
     */
    public double eta;
    public String destination;

    /**
     * Equality and hashCode use only vehicleId, so two instances with the same id but different
     * ETAs count as the same bus.
     */
    @Override
    public boolean equals(Object other){
        boolean result = false;
        if (other != null && other instanceof Bus){
            result = TextUtils.equals(this.vehicleId, ((Bus) other).vehicleId);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return vehicleId.hashCode();
    }

    public Bus setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
        return this;
    }

    public Bus setNextStop(String nextStop) {
        this.nextStop = nextStop;
        return this;
    }

    public Bus setRoute(String route) {
        this.route = route;
        return this;
    }

    public Bus setEta(String eta) {
        // Joda parses the ISO-8601 text, and an unparsable string throws IllegalArgumentException.
        // The result is then kept as absolute milliseconds.
        DateTime dateTime = new DateTime(eta);
        this.eta = dateTime.getMillis();
        return this;
    }

    public Bus setDestination(String destination) {
        this.destination = destination;
        return this;
    }

    public double secondsToBus(){
        // Negative once the ETA has passed. This is the value getEta tests.
        return (eta - new Date().getTime())/1000.0;
    }

    public String getEta(){
        String etaMins;
        double secondsToBus = secondsToBus();

        if (secondsToBus < 0){
            etaMins = "-";
        } else {
            int mins = 0;

            // Example: 125.7 s gives mins 2 and secs (int)5.7 = 5, so the text is "2mins 5secs".
            // Exactly 60 s is not above 60, so it shows "60secs".
            if (secondsToBus > 60){
                mins = (int)(secondsToBus / 60);
            }

            int secs = (int)(secondsToBus - mins * 60);

            if (mins > 0 ){
                etaMins = mins + "mins " + secs + "secs";
            } else {
                etaMins = secs + "secs";
            }
        }

        return etaMins;
    }
}
