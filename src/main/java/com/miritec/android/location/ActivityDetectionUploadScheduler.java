/*
 * Fired by the upload alarm and starts the activity service with the package-prefixed send action.
 * The service skips storing for that action and goes straight to its upload check.
 */
package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.utils.AppLog;

public class ActivityDetectionUploadScheduler extends BroadcastReceiver {

    private final String tag = "ActivityDetectionUploadScheduler";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug(tag, "Firing alarm. Sending activities...");
        context.startService(new Intent(context.getPackageName() + ".CustomIntent.ACTION_SEND_ACTIVITY_DETECTION")
                .setPackage(context.getPackageName()));
    }
}
