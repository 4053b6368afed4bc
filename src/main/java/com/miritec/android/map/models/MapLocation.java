/*
 * An immutable latitude and longitude pair, in degrees.
 */
package com.miritec.android.map.models;

/**
 * A point on the map in degrees.
 */
public class MapLocation {

    private final double latitude;
    private final double longitude;

    public MapLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Written as latitude and longitude with a comma and no space: 1.5 and 2.0 give "1.5,2.0".
        return latitude + "," + longitude;
    }
}
