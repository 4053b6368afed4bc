/*
 * Keeps one application-wide manager that starts and stops activity recognition updates. Updates
 * come every minute as broadcasts to ActivityDetectorAlarmReceiver. Both calls build an equal
 * PendingIntent, so stopDetection removes the registration that startDetection made.
 */
package com.miritec.android.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks activity recognition for updates, delivered to ActivityDetectorAlarmReceiver, and stops
 * them.
 */
public class ActivityDetectionManager {

	private static final long DETECTION_INTERVAL_MS = 60000;

	private static ActivityDetectionManager instance;

	private final Context context;

	private ActivityDetectionManager(Context context) {
		// Holding the application context keeps the singleton from holding on to whichever screen
		// first asked for it.
		this.context = context.getApplicationContext();
	}

	public static synchronized ActivityDetectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new ActivityDetectionManager(context);
		}
		return instance;
	}

	public void startDetection() {
		ActivityRecognition.requestActivityUpdates(context, DETECTION_INTERVAL_MS, getResultIntent());
	}

	public void stopDetection() {
		PendingIntent resultIntent = getResultIntent();
		ActivityRecognition.removeActivityUpdates(context, resultIntent);
		// Cancelling the PendingIntent as well means nothing can fire it afterwards.
		resultIntent.cancel();
	}

	/**
	 * The receiver reads only intents that carry an action.
	 */
	private PendingIntent getResultIntent() {
		Intent intent = new Intent(context.getPackageName() + ".CustomIntent.ACTION_ACTIVITY_DETECTION_RESULT");
		intent.setClass(context, ActivityDetectorAlarmReceiver.class);
		// The same action, class and request code yield an equal PendingIntent.
		// FLAG_UPDATE_CURRENT reuses an existing one and replaces its extras.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
