/*
 * Holds a fixed latitude and longitude pair and measures the distance to another pair with
 * Android's Location.distanceBetween.
 */
package com.alnora.zjxh.service;

import android.location.Location;

public class GeoCoordinate {
    private final double latitude;
    private final double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Distance in metres. */
    public double distanceTo(GeoCoordinate other) {
        // distanceBetween writes the distance into the first slot of the array, so one float is
        // enough; a null other throws when its fields are read.
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }
}
