package com.miritec.android.swrve;

import android.app.Activity;

/**
 * Listener for opened marketing push notifications, kept with the activity that launches from them.
 */
public class SwrvePushListener implements com.swrve.sdk.gcm.c_2 {
    private final Activity activity;

    public SwrvePushListener(Activity activity) {
        this.activity = activity;
    }
}
