/*
 * Keeps trigger times for each service in the private "nudges" SharedPreferences through one
 * shared instance, under serviceName + ".last" and serviceName + ".next". A time never written
 * reads as 0. recordTrigger stamps the current clock, while setNextTriggerTime is package-private,
 * so only this package sets the next time.
 */
package com.miritec.utils360;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, for each nudge service, when it last triggered and when it is next due.
 */
public class NudgeStore {

	private static NudgeStore instance;

	private final SharedPreferences preferences;

	private NudgeStore(Context context) {
		preferences = context.getSharedPreferences("nudges", Context.MODE_PRIVATE);
	}

	public static synchronized NudgeStore getInstance(Context context) {
		if (instance == null) {
			// The shared instance is built from the application context, so it does not hold on to
			// whichever context asked first.
			instance = new NudgeStore(context.getApplicationContext());
		}
		return instance;
	}

	public long getLastTriggerTime(String serviceName) {
		return preferences.getLong(serviceName + ".last", 0);
	}

	public long getNextTriggerTime(String serviceName) {
		return preferences.getLong(serviceName + ".next", 0);
	}

	public void recordTrigger(String serviceName) {
		preferences.edit().putLong(serviceName + ".last", System.currentTimeMillis()).apply();
	}

	void setNextTriggerTime(String serviceName, long time) {
		preferences.edit().putLong(serviceName + ".next", time).apply();
	}
}
