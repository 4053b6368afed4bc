// Stand-in for Google Play services activity recognition (a device service, not served): the activities detected at one time, carried in an Intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
	static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

	private final ArrayList<DetectedActivity> probableActivities;
	private final long time;
	private final long elapsedRealtimeMillis;

	public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
		this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
		this.time = time;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
	}

	public List<DetectedActivity> getProbableActivities() {
		return probableActivities;
	}

	/** The activity with the highest confidence (the first of equals). */
	public DetectedActivity getMostProbableActivity() {
		DetectedActivity best = null;
		for (DetectedActivity a : probableActivities)
			if (best == null || a.getConfidence() > best.getConfidence())
				best = a;
		return best;
	}

	public long getTime() {
		return time;
	}

	public long getElapsedRealtimeMillis() {
		return elapsedRealtimeMillis;
	}
}
