package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.miritec.android.utils.AppLog;
import com.miritec.android.utils.DebugLog;

/**
 * Receives both the cancel action and activity recognition results.
 */
public class ActivityDetectorAlarmReceiver extends BroadcastReceiver {

    private final String tag = "ActivityDetectorAlarmReceiver";

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        // Actions are matched by suffix because their prefix is the package name.
        if((paramIntent != null) &&
                (paramIntent.getAction() != null)) {
            String msg = "Received action = " + paramIntent.getAction();
            AppLog.debug(tag, msg);
            DebugLog.debug(tag, msg);
            if (paramIntent.getAction().endsWith(".CustomIntent.ACTION_CANCEL_ACTIVITY_DETECTION")) {
                AppLog.debug(tag, "ActivityDetectorAlarmReceiver: Cancelling activity detection events");
                ActivityDetectionManager.getInstance(paramContext).stopDetection();
            } else if(ActivityRecognitionResult.hasResult(paramIntent)) {
                AppLog.debug(tag, "ActivityDetectorAlarmReceiver: Receiving activity detection events");
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(paramIntent);
                ActivityDetectionService.handleRecognitionResult(paramContext, result);
            }
        }
    }
}
