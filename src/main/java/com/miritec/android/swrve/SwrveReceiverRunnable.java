package com.miritec.android.swrve;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.miritec.android.data.CirclesManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;

/**
 * The work of a user-update broadcast, off the main thread: the user's circles and local data go
 * to the marketing SDK as user attributes.
 */
public class SwrveReceiverRunnable implements Runnable {
    private final Context context;

    public SwrveReceiverRunnable(BroadcastReceiver receiver, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Circles circles = null;
        Circle circle = CirclesManager.getInstance(context).getActiveCircle();
        if (circle != null) {
            circles = new Circles();
            circles.add(circle);
        }
        SwrveManager.updateUserAttributes(circles, context);
    }
}
