package com.miritec.android.places;

import com.miritec.android.shared.utils.ViewUtils;

/**
 * Picks the map zoom at which a place's radius circle fits the screen.
 */
public class MapZoomCalculator {

    /** The width, in dp, that the circle's diameter should take. */
    private static final float CIRCLE_DP = 200;

    /**
     * The zoom at which the circle's diameter is CIRCLE_DP wide, never above maxZoom.
     */
    public static float calculateZoom(float latitude, float radiusMeters, float maxZoom) {
        float dpAtZoomZero = ViewUtils.metersToDp(radiusMeters * 2, latitude, 0);
        float zoom = (float) (Math.log(CIRCLE_DP / dpAtZoomZero) / Math.log(2));
        return Math.min(zoom, maxZoom);
    }
}
