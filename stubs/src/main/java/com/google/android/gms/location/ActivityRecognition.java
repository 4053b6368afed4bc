// Stand-in for Google Play services activity recognition (a device service, not served): records who asks for updates and delivers results to them.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityRecognition {
	/** The PendingIntents that receive updates, each with the interval it asked for in milliseconds. */
	public static final Map<PendingIntent, Long> requests = new LinkedHashMap<PendingIntent, Long>();

	private ActivityRecognition() {
	}

	public static synchronized void requestActivityUpdates(Context context, long intervalMillis, PendingIntent callbackIntent) {
		requests.put(callbackIntent, intervalMillis);
	}

	public static synchronized void removeActivityUpdates(Context context, PendingIntent callbackIntent) {
		requests.remove(callbackIntent);
	}

	/** The fill-in Intent that carries result, as the device sends it to a PendingIntent. */
	public static Intent resultIntent(ActivityRecognitionResult result) {
		return new Intent().putExtra(ActivityRecognitionResult.EXTRA, result);
	}

	/** Sends result, as the device does, to every PendingIntent that asked for updates. */
	public static void deliver(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
		ArrayList<PendingIntent> targets;
		synchronized (ActivityRecognition.class) {
			targets = new ArrayList<PendingIntent>(requests.keySet());
		}
		for (PendingIntent p : targets)
			p.send(context, 0, resultIntent(result));
	}
}
