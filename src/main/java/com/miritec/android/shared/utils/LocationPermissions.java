/*
 * Reports whether fine location access is granted, checking the calling process or else this app
 * itself.
 */
package com.miritec.android.shared.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class LocationPermissions {

    public static boolean hasLocationPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
