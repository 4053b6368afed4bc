package com.miritec.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionTest {

	@Test
	public void cancelStopsDetection() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityRecognition.requests.clear();
		ActivityDetectionManager.getInstance(app).startDetection();
		assertEquals(1, ActivityRecognition.requests.size());

		app.sendBroadcast(new Intent(app.getPackageName() + ".CustomIntent.ACTION_CANCEL_ACTIVITY_DETECTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ActivityRecognition.requests.isEmpty());
	}
}
