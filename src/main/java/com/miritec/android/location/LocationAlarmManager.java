/*
 * Sets and cancels a single wakeup alarm. When it fires, it comes back to onReceive as the
 * package-prefixed location alarm action and is passed to LocationDispatch.dispatchAlarm.
 * Scheduling and cancelling build the same PendingIntent, which is how cancel finds the alarm.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.utils.AppLog;

public class LocationAlarmManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info("LocationAlarmManager", "action: " + intent.getAction());
        if (intent.getAction().endsWith(".location.LOCATION_ALARM_ACTION")) {
            LocationDispatch.dispatchAlarm(context);
        }
    }

    /**
     * time is an absolute elapsedRealtime value, not a delay or a wall-clock time. Setting an
     * alarm with an equal PendingIntent replaces the earlier one, so only one location alarm is
     * ever pending.
     */
    public static void scheduleAlarm(Context context, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, getAlarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent(context);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private static PendingIntent getAlarmIntent(Context context) {
       // FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, or reuses the existing one
       // and refreshes its extras.
       return PendingIntent.getBroadcast(context, 0,
                new Intent(context.getPackageName() + ".location.LOCATION_ALARM_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
