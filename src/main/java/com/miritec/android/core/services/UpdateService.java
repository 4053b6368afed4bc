package com.miritec.android.core.services;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.models.gson.Circle;

/**
 * Tells the app's screens that a circle changed.
 */
public class UpdateService {

    /**
     * Sends "<package>.UpdateService.ACTION_PLACES_UPDATED" within the app.
     */
    public static void updateCircle(Context context, Circle circle) {
        Intent intent = new Intent(context.getPackageName() + ".UpdateService.ACTION_PLACES_UPDATED");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
