/*
 * Follows activity recognition through to upload. ActivityDetectionManager asks
 * ActivityRecognition for updates, and a delivered result is stored by the app's service and sent
 * to Server, where LaterEndpoints.activityBatches collects each batch as a JSON array. The work
 * passes through receivers and service starts on the main looper, so the tests keep idling it with
 * short sleeps instead of expecting a result after one pass. setUp empties the batches and
 * recorded requests so each test counts only its own.
 */
package com.miritec.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.miritec.android.host.ServiceHost;
import com.miritec.android.server.LaterEndpoints;
import com.miritec.android.server.Server;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionTest {

	Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Server.start();
		LaterEndpoints.activityBatches.clear();
		ActivityRecognition.requests.clear();
	}

	/** Runs the main looper (receivers, service starts) until the server holds a batch. */
	static void awaitBatch() throws InterruptedException {
		// Up to 1000 passes of 10 ms each, about ten seconds. If no batch arrives, the test's
		// get(0) fails.
		for (int i = 0; i < 1000 && LaterEndpoints.activityBatches.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void recognitionResultIsStoredAndUploaded() throws Exception {
		ActivityDetectionManager.getInstance(app).startDetection();
		ActivityRecognition.deliver(app, new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(DetectedActivity.WALKING, 80),
				new DetectedActivity(DetectedActivity.STILL, 20)), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
		awaitBatch();

		JSONObject sent = LaterEndpoints.activityBatches.get(0).getJSONObject(0);
		// The record's type is walking, the first activity and the one at 80, while every detected
		// activity is listed in order with still second.
		assertEquals("walking", sent.getString("type"));
		assertEquals("still", sent.getJSONArray("activities").getJSONObject(1).getString("type"));
		assertEquals(1, ActivityRecognition.requests.size());
	}

	@Test
	public void uploadAlarmSendsWhatIsStored() throws Exception {
		String pkg = app.getPackageName();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A last-sent time a minute ahead makes the service hold the stored activity back and set
		// an upload alarm instead of sending it.
		prefs.edit().putLong("PREF_LAST_TIME_PHYSICAL_ACTIVITY_SENT", System.currentTimeMillis() + 60000).commit();
		Intent store = new Intent(pkg + ".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION").setPackage(pkg)
				.putExtra("EXTRA_NEW_ACTIVITY_NAME", "on_bicycle").putExtra("EXTRA_NEW_SAMPLED_TIMESTAMP", SystemClock.elapsedRealtime())
				.putExtra("EXTRA_NEW_ACTIVITIES", "{\"activities\":[]}");
		app.startService(store);
		// The alarm manager is taken from the running service's context, and the loop waits until
		// an alarm is scheduled.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ServiceHost.service(store).getSystemService(Context.ALARM_SERVICE));
		for (int i = 0; i < 1000 && alarms.peekNextScheduledAlarm() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(LaterEndpoints.activityBatches.isEmpty());

		// Resetting last-sent to 0 lets the alarm's upload go through when its PendingIntent is
		// fired.
		prefs.edit().putLong("PREF_LAST_TIME_PHYSICAL_ACTIVITY_SENT", 0).commit();
		alarms.getNextScheduledAlarm().operation.send();
		awaitBatch();
		assertEquals("on_bicycle", LaterEndpoints.activityBatches.get(0).getJSONObject(0).getString("type"));
	}

	@Test
	public void cancelStopsDetection() {
		ActivityDetectionManager.getInstance(app).startDetection();
		assertEquals(1, ActivityRecognition.requests.size());

		// The cancel broadcast is handled on the main looper, so a single idle removes the
		// recognition request.
		app.sendBroadcast(new Intent(app.getPackageName() + ".CustomIntent.ACTION_CANCEL_ACTIVITY_DETECTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ActivityRecognition.requests.isEmpty());
	}
}
