/*
 * Checks NudgeService scheduling with four fixed test nudges. Each test registers nudge classes
 * and schedules an alarm with scheduleNext. It then fires that alarm's PendingIntent by hand and
 * idles the main looper until the run leaves a mark: a recorded last trigger time, or a new alarm.
 */
package com.miritec.utils360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NudgeServiceTest {

	/**
	 * Names of the nudges whose trigger() ran, in order. It is static, so every TestNudge shares
	 * it.
	 */
	static final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Fixes the priority, whether the nudge is alive and whether it is active at any time, and
	 * records its name when triggered.
	 */
	static class TestNudge extends Nudge {
		final String name;
		final int priority;
		final boolean alive, active;

		TestNudge(Context c, String name, int priority, boolean alive, boolean active) {
			super(c);
			this.name = name;
			this.priority = priority;
			this.alive = alive;
			this.active = active;
		}

		public int getPriority() { return priority; }
		public boolean isAlive() { return alive; }
		public boolean isActive(long now) { return active; }
		public boolean trigger() { ran.add(name); return true; }
	}

	/**
	 * Gone is dead, Later is alive but never active, and Shown and Low are alive and active; their
	 * priorities are 3, 2, 1 and 0.
	 */
	public static class Gone extends TestNudge { public Gone(Context c) { super(c, "gone", 3, false, true); } }
	public static class Later extends TestNudge { public Later(Context c) { super(c, "later", 2, true, false); } }
	public static class Shown extends TestNudge { public Shown(Context c) { super(c, "shown", 1, true, true); } }
	public static class Low extends TestNudge { public Low(Context c) { super(c, "low", 0, true, true); } }

	@Test
	public void scheduledTriggerRunsFirstAliveActiveNudgeAndRecordsIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NudgeService.registerNudges(Arrays.<Class<? extends Nudge>>asList(Low.class, Shown.class, Later.class, Gone.class));
		NudgeService.scheduleNext(app, new NudgeScheduler(app));
		assertTrue(NudgeService.getNextTriggerTime(app) > System.currentTimeMillis());

		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		// Polls up to 500 rounds of 10 ms, about 5 s, until the service records a trigger time.
		for (int i = 0; i < 500 && NudgeService.getLastTriggerTime(app) == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Low is listed first, yet only Shown runs. Gone is not alive and Later is not active; of
		// the rest, the higher priority wins, and only one nudge runs per trigger.
		assertEquals(Arrays.asList("shown"), ran);
		assertTrue(NudgeService.getLastTriggerTime(app) > 0);
	}

	@Test
	public void aRunWhereANudgeIsNotYetActiveSetsTheNextAlarm() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NudgeService.registerNudges(Arrays.<Class<? extends Nudge>>asList(Later.class, Gone.class));
		NudgeService.scheduleNext(app, new NudgeScheduler(app));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// getNextScheduledAlarm removes the first alarm, so any alarm peeked afterwards was set by
		// the run.
		alarms.getNextScheduledAlarm().operation.send();
		for (int i = 0; i < 500 && alarms.peekNextScheduledAlarm() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(alarms.peekNextScheduledAlarm());
	}
}
