package com.miritec.utils360.units;

import android.content.Context;

import com.fsp.android.h.R;
import com.miritec.utils360.models.UnitOfMeasure;

public class UnitUtils {

    /**
     * Imperial where the device's country measures in feet and miles (US, Liberia, Myanmar).
     */
    public static UnitOfMeasure getUnitOfMeasure(Context context) {
        String country = context.getResources().getConfiguration().locale.getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return UnitOfMeasure.IMPERIAL;
        }
        return UnitOfMeasure.METRIC;
    }

    public static float metersToFeet(float meters) {
        return meters * 3.28084F;
    }

    /**
     * Meters below a kilometre, then kilometres; feet in imperial units.
     */
    public static String formatDistance(Context context, float meters) {
        if (getUnitOfMeasure(context) == UnitOfMeasure.IMPERIAL) {
            return context.getString(R.string.distance_x_ft, Math.round(metersToFeet(meters)));
        } else if (meters < 1000) {
            return context.getString(R.string.distance_x_meter, Math.round(meters));
        }
        return context.getString(R.string.distance_x_km, meters / 1000);
    }
}
