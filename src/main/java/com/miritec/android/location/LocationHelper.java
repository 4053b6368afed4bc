package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.map.models.MapLocation;

public class LocationHelper {

    /** Moves shorter than this, in meters, leave a location as it was. */
    private static final float MIN_CHANGE_METERS = 1;

    /**
     * The current member's last location as the program keeps it, or null before the first fix.
     */
    public static MapLocation getLastKnownLocation(Context context) {
        FamilyMember user = Model.getCurrentUser();
        GeoPoint point = user == null ? null : user.getPoint();
        if (point == null) {
            return null;
        }
        return new MapLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
    }

    public static boolean hasLocationChanged(double oldLatitude, double oldLongitude, double newLatitude, double newLongitude) {
        float[] meters = new float[1];
        Location.distanceBetween(oldLatitude, oldLongitude, newLatitude, newLongitude, meters);
        return meters[0] >= MIN_CHANGE_METERS;
    }
}
