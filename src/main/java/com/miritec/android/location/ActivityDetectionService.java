/*
 * Records physical-activity samples from activity recognition and uploads them in batches to the
 * platform. The static handleRecognitionResult keeps only confident, meaningful results, restarts
 * detection and starts this service with a store intent carrying the activity name, sample time
 * and all probable activities as JSON. onHandleIntent either extends the stored last activity or
 * inserts a new one, then uploads every stored row or sets an alarm from the last-sent time kept
 * in preferences. activityStore exists only between onCreate and onDestroy, so all storage calls
 * must run inside onHandleIntent.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.miritec.android.Life360App;
import com.miritec.android.communication.http.requests.HttpRequests;
import com.miritec.android.communication.http.response.HttpResponse;
import com.miritec.android.utils.AppLog;
import com.miritec.android.utils.DebugLog;
import com.miritec.android.utils.HttpUtils;
import com.miritec.android.utils.Life360SilentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetectionService extends IntentService {

    private static final String TAG = "ActivityDetectionService";
    /**
     * Opened per service instance in onCreate and closed in onDestroy; every read, write and
     * upload goes through it.
     */
    private ActivityStore activityStore;

    public ActivityDetectionService() {
        super("ActivityDetectionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug(TAG, "Creating service...");
        activityStore = new ActivityStore(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(TAG, "Destroying service...");
        if (activityStore != null) {
            activityStore.close();
        }
    }

    /**
     * Sends one batch as the form field "activities". On success the store, the pending upload
     * alarm and the last-sent preference are all updated; on any other status or an exception
     * nothing is updated, so the same rows go out on the next attempt.
     */
    private void uploadBatch(String data, final long lastUploadTime) {
        HttpResponse httpResponse;
        HashMap<String, String> params = new HashMap();
        if (!TextUtils.isEmpty(data)) {
            params.put("activities", data);
            try {
                httpResponse = HttpRequests.post(this, "https://platform.example/v3/activities", params, false);
                // Whether a status counts as success is decided by HttpUtils.isSuccessful, not
                // checked here.
                if (HttpUtils.isSuccessful(httpResponse.statusCode)) {
                    AppLog.debug(TAG, "SUCCESSFULLY sent physical activities batch");
                    DebugLog.debug(TAG, "SUCCESSFULLY sent physical activities batch");
                    // The store is told first, so the saved last-sent time can only move forward
                    // after the uploaded rows have been handed back.
                    activityStore.onBatchUploaded(lastUploadTime);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Matches the alarm set by scheduleUpload because getUploadIntent rebuilds an
                    // equal PendingIntent, so an upload that just succeeded cannot fire again from
                    // an old alarm.
                    alarmManager.cancel(getUploadIntent());
                    PreferenceManager.getDefaultSharedPreferences(ActivityDetectionService.this)
                            .edit()
                            .putLong("PREF_LAST_TIME_PHYSICAL_ACTIVITY_SENT", System.currentTimeMillis())
                            .apply();
                } else {
                    AppLog.error(TAG, "Could not send batch. " + httpResponse.body);
                }
            } catch (IOException | JSONException ex) {
                Life360SilentException.report(ex);
            }
        } else {
            AppLog.error(TAG, "Data is empty! Aborting transaction with platform side");
        }
    }

    /**
     * Turns a wall-clock target into the elapsed-realtime base the alarm uses. Example: target
     * 5,000 ms ahead of the current wall clock with elapsedRealtime at 100,000 fires at 105,000; a
     * target already in the past gives a trigger time before now, which fires at once.
     */
    private void scheduleUpload(final long timeOfLastUpload) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ActivityDetectionService.ALARM_SERVICE);
        final long delayMillis = timeOfLastUpload - System.currentTimeMillis();
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                delayMillis + SystemClock.elapsedRealtime(),
                getUploadIntent());
    }

    /**
     * Request code 0 and no flags, so every call yields the same PendingIntent, which both setting
     * and cancelling the alarm depend on.
     */
    private PendingIntent getUploadIntent() {
        Intent intent = new Intent(this, ActivityDetectionUploadScheduler.class);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    /**
     * Collects every stored row into one JSON array and uploads it only if at least one row was
     * collected.
     */
    private void uploadStoredActivities(final long lastUploadingTime) {
        int rowsStored = 0;
        String activitiesToJsonStr;
        JSONArray jsonArray = new JSONArray();
        try {
            // If collecting throws, rowsStored stays 0 and nothing is sent.
            rowsStored = activityStore.collectActivities(jsonArray, SystemClock.elapsedRealtime());
        } catch (JSONException ex) {
            Life360SilentException.report(ex);
        }
        activitiesToJsonStr = jsonArray.toString();
        // An empty JSONArray still prints as "[]", so the row count is what stops empty uploads.
        if (!TextUtils.isEmpty(activitiesToJsonStr) && rowsStored != 0) {
            AppLog.debug(TAG, "Preparing to send " + rowsStored + " entries of physical activities data to platform");
            uploadBatch(activitiesToJsonStr, lastUploadingTime);
        }
    }

    /**
     * Produces {"activities":[{"type":"walking","confidence":80}, ...]}, one entry per probable
     * activity in the order the result lists them.
     */
    private static JSONObject activitiesToJson(List<DetectedActivity> detectedActivities) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        JSONObject detectedActivityObj;
        for (DetectedActivity detectedActivity: detectedActivities) {
            detectedActivityObj = new JSONObject();
            detectedActivityObj.put("type", getActivityName(detectedActivity.getType()));
            detectedActivityObj.put("confidence", detectedActivity.getConfidence());
            jsonArray.put(detectedActivityObj);
        }
        jsonObject.put("activities", jsonArray);
        return jsonObject;
    }

    /**
     * Called for every recognition broadcast. Does nothing if the application context is not yet
     * available or the result is null. Results with UNKNOWN or TILTING as the most probable type,
     * or with confidence below 75, are only logged: 74 is dropped and 75 is accepted.
     */
    public static void handleRecognitionResult(Context context,
                                               ActivityRecognitionResult result) {
        Context appContext = Life360App.getContext();
        if (appContext == null) {
            return;
        }
        if (result != null) {
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            int detectedActivityType = mostProbableActivity.getType();
            final int currentConfidence = mostProbableActivity.getConfidence();
            if (!(detectedActivityType == DetectedActivity.UNKNOWN
                    || detectedActivityType == DetectedActivity.TILTING)
                    && (currentConfidence >= 75)) {
                String msg = TAG + ": Most probable activity was = " + getActivityName(detectedActivityType) +
                        ", confidence = " + mostProbableActivity.getConfidence() + ". Received activity event successfully!";
                AppLog.debug(TAG, msg);
                DebugLog.debug(TAG, msg);
                // Stop receiving events after receiving a successful event
                ActivityDetectionManager.getInstance(context).stopDetection();
                // Start again activity detection
                ActivityDetectionManager.getInstance(context).startDetection();
                // The action is prefixed with the package name, and onHandleIntent matches it by
                // suffix.
                Intent intent = new Intent(appContext.getPackageName() + ".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION");
                intent.putExtra("EXTRA_NEW_ACTIVITY_NAME", getActivityName(detectedActivityType));
                // The sample time is on the elapsed-realtime clock, not the wall clock.
                intent.putExtra("EXTRA_NEW_SAMPLED_TIMESTAMP", result.getElapsedRealtimeMillis());
                JSONObject activitiesJson = null;
                // If the JSON cannot be built, EXTRA_NEW_ACTIVITIES is left out, and
                // onHandleIntent then drops this sample without storing or uploading.
                final List<DetectedActivity> allDetectedActivities = result.getProbableActivities();
                try {
                    activitiesJson = activitiesToJson(allDetectedActivities);
                } catch (JSONException ex) {
                    Life360SilentException.report(ex);
                }
                if (activitiesJson != null) {
                    intent.putExtra("EXTRA_NEW_ACTIVITIES",
                            activitiesJson.toString());
                }
                // Limiting the intent to this app's package lets startService accept it without
                // naming a component; newer Android releases reject fully implicit service
                // intents.
                intent.setPackage(appContext.getPackageName());
                appContext.startService(intent);
            } else {
                String msg = TAG + ": Most probable activity was = " +
                        getActivityName(detectedActivityType) + ", confidence = "
                        + mostProbableActivity.getConfidence() + ". Aborting task";
                AppLog.debug(TAG, msg);
                DebugLog.debug(TAG, msg);
            }
        }
    }

    /**
     * Any type not listed here, including ones added to DetectedActivity later, maps to "unknown".
     */
    public static String getActivityName(final int activityType) {
        String activityName = "unknown";
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                activityName = "in_vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                activityName = "on_bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                activityName = "on_foot";
                break;
            case DetectedActivity.STILL:
                activityName = "still";
                break;
            case DetectedActivity.UNKNOWN:
                activityName = "unknown";
                break;
            case DetectedActivity.TILTING:
                activityName = "tilting";
                break;
            case DetectedActivity.WALKING:
                activityName = "walking";
                break;
            case DetectedActivity.RUNNING:
                activityName = "running";
                break;
        }
        return activityName;
    }

    /**
     * Handles two cases. A store intent saves one sample and then falls through to the upload
     * check. Any other non-null intent, such as the send action from the upload alarm, goes
     * straight to the upload check.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String lastActivityName, newActivityName;
        long lastSampleTimestamp;
        JSONObject activitiesJSON = null;
        if (intent != null) {
            // A store intent missing any of the three extras returns at once, so the upload check
            // is skipped as well.
            if (intent.getAction() != null && intent.getAction().endsWith(".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION")) {
                if (!intent.hasExtra("EXTRA_NEW_ACTIVITY_NAME")) {
                    return;
                }
                newActivityName = intent.getStringExtra("EXTRA_NEW_ACTIVITY_NAME");
                if (!intent.hasExtra("EXTRA_NEW_SAMPLED_TIMESTAMP")) {
                    return;
                }
                lastSampleTimestamp = intent.getLongExtra("EXTRA_NEW_SAMPLED_TIMESTAMP", 0);
                if (!intent.hasExtra("EXTRA_NEW_ACTIVITIES")) {
                    return;
                }
                try {
                    // If parsing fails, activitiesJSON stays null and is still passed to the store
                    // below.
                    activitiesJSON = new JSONObject(intent.getStringExtra("EXTRA_NEW_ACTIVITIES"));
                } catch (JSONException ex) {
                    Life360SilentException.report(ex);
                }
                lastActivityName = "";
                try {
                    lastActivityName = activityStore.getLastActivityName();
                } catch (JSONException ex) {
                    Life360SilentException.report(ex);
                }
                // The same name as the stored last activity updates that entry instead of adding a
                // new row, so a run of identical samples does not grow the batch. Example: still,
                // still, walking gives one insert, one update and one insert.
                if (!TextUtils.isEmpty(lastActivityName) && newActivityName.equals(lastActivityName)) {
                    AppLog.debug(TAG, "Most probable activity has not changed = " + newActivityName + ", updating its information");
                    activityStore.updateActivity(activitiesJSON, newActivityName, lastSampleTimestamp);
                } else {
                    activityStore.insertActivity(activitiesJSON, newActivityName, lastSampleTimestamp);
                }
            }
            // Defaults to 0 when nothing has been sent yet, so the first check always uploads.
            long lastUploadingTime = PreferenceManager.getDefaultSharedPreferences(this)
                    .getLong("PREF_LAST_TIME_PHYSICAL_ACTIVITY_SENT", 0);
            long currentTimeMillis = System.currentTimeMillis();
            AppLog.debug(TAG, "Current time = " + currentTimeMillis + ", last uploading time = " + lastUploadingTime);
            // An upload is attempted whenever the saved time is in the past. An alarm is set only
            // when the saved time is at or after the current wall clock.
            if (currentTimeMillis > lastUploadingTime) {
                uploadStoredActivities(lastUploadingTime);
            } else {
                scheduleUpload(lastUploadingTime);
            }
        }
    }
}
