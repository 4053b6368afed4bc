package com.miritec.android.swrve;

import android.app.Activity;

import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

/**
 * Listener for in-app marketing message actions, kept with the activity that launches from them.
 */
public class SwrveInAppListener implements ISwrveCustomButtonListener {
    private final Activity activity;

    public SwrveInAppListener(Activity activity) {
        this.activity = activity;
    }
}
