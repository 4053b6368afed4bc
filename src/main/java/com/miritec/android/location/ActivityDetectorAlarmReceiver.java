/*
 * Entry point for activity-recognition broadcasts. A cancel action stops detection, and any other
 * action whose intent carries a recognition result is unpacked and passed to
 * ActivityDetectionService.handleRecognitionResult. Intents without an action are ignored, even if
 * they carry a result.
 */
package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.miritec.android.utils.AppLog;
import com.miritec.android.utils.DebugLog;

public class ActivityDetectorAlarmReceiver extends BroadcastReceiver {

    private final String tag = "ActivityDetectorAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if((intent != null) &&
                (intent.getAction() != null)) {
            String msg = "Received action = " + intent.getAction();
            AppLog.debug(tag, msg);
            DebugLog.debug(tag, msg);
            // The cancel action is checked first, so a cancel intent that also carries a result
            // only stops detection. Matching by suffix accepts the action under any package
            // prefix.
            if (intent.getAction().endsWith(".CustomIntent.ACTION_CANCEL_ACTIVITY_DETECTION")) {
                AppLog.debug(tag, "ActivityDetectorAlarmReceiver: Cancelling activity detection events");
                ActivityDetectionManager.getInstance(context).stopDetection();
            } else if(ActivityRecognitionResult.hasResult(intent)) {
                AppLog.debug(tag, "ActivityDetectorAlarmReceiver: Receiving activity detection events");
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                ActivityDetectionService.handleRecognitionResult(context, result);
            }
        }
    }
}
