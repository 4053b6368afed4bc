package com.miritec.android.swrve;

import android.app.Activity;

/**
 * Listener for in-app marketing message actions, kept with the activity that launches from them.
 */
public class SwrveInAppListener implements com.swrve.sdk.e.a_2 {
    private final Activity activity;

    public SwrveInAppListener(Activity activity) {
        this.activity = activity;
    }
}
