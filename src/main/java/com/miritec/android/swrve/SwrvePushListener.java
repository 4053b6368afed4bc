package com.miritec.android.swrve;

import android.app.Activity;

import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

/**
 * Listener for opened marketing push notifications, kept with the activity that launches from them.
 */
public class SwrvePushListener implements ISwrvePushNotificationListener {
    private final Activity activity;

    public SwrvePushListener(Activity activity) {
        this.activity = activity;
    }
}
