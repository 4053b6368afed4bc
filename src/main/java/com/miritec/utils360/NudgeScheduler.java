package com.miritec.utils360;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * When NudgeService next triggers. apply() fixes and records the time (and sets the alarm when
 * the intent is already given); schedule() sets the alarm for the intent given after.
 */
public class NudgeScheduler {

	private static final long DELAY = AlarmManager.INTERVAL_DAY;

	private final Context context;
	private PendingIntent intent;
	private long triggerTime;

	public NudgeScheduler(Context context) {
		this.context = context;
	}

	public NudgeScheduler withIntent(PendingIntent intent) {
		this.intent = intent;
		return this;
	}

	public NudgeScheduler apply() {
		triggerTime = System.currentTimeMillis() + DELAY;
		NudgeStore.getInstance(context).setNextTriggerTime(NudgeService.class.getCanonicalName(), triggerTime);
		if (intent != null) {
			schedule();
		}
		return this;
	}

	public void schedule() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, intent);
	}
}
