package com.miritec.android.shared.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class ViewUtils {

    /** Meters per dp at zoom 0 on the equator: the earth's circumference over a 256 dp world. */
    private static final double EQUATOR_METERS_PER_DP = 40075016.686 / 256;

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeToast(Context context, int textRes, int duration) {
        return Toast.makeText(context, textRes, duration);
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int dpToPx(Resources resources, float dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    /**
     * The length on a map at the given zoom and latitude that a distance in meters takes, in dp.
     */
    public static float metersToDp(float meters, double latitude, float zoom) {
        double metersPerDp = EQUATOR_METERS_PER_DP * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        return (float) (meters / metersPerDp);
    }
}
