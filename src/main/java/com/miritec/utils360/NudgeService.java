/*
 * Runs registered nudge classes when a trigger intent arrives, firing at most one per run. Classes
 * are registered statically; on each ACTION_TRIGGER_NEXT intent the worker thread builds one
 * instance per class through its Context constructor, sorts them with the comparator and lets the
 * first alive, active nudge whose trigger succeeds fire, recording it in NudgeStore under the
 * service's canonical name. If none fires but some are still alive, the service schedules itself
 * again with a default NudgeScheduler.
 */
package com.miritec.utils360;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NudgeService extends IntentService {
    /**
     * Static, so registrations made before the service starts are what triggerNudges sees.
     */
    private static final ArrayList<Class<? extends Nudge>> nudgeClasses = new ArrayList<>();
    private final Comparator<Nudge> priorityComparator = new NudgeComparator(this);

    public static void registerNudges(List<Class<? extends Nudge>> nudges) {
        for (Class<? extends Nudge> clazz : nudges) {
        }

        // Clearing first means each call replaces the earlier registration instead of adding to
        // it.
        nudgeClasses.clear();
        nudgeClasses.addAll(nudges);
    }

    public static void scheduleNext(Context context, NudgeScheduler scheduleSpec) {
        scheduleSpec
                .apply()
                .withIntent(createPendingIntent(context))
                .schedule();
    }

    private static void scheduleAlarm(Context context) {
        NudgeScheduler spec = new NudgeScheduler(context);
        PendingIntent triggerIntent = createPendingIntent(context);
        spec.withIntent(triggerIntent).apply();
    }

    private static Intent createTriggerIntent(Context context) {
        Intent intent = new Intent(context, NudgeService.class);
        intent.setAction(ACTION_TRIGGER_NEXT);
        return intent;
    }

    /**
     * Request code 0 with the same intent each time makes the system return the same
     * PendingIntent, updated in place rather than a second one.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = createTriggerIntent(context);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static long getNextTriggerTime(Context context) {
        return NudgeStore.getInstance(context).getNextTriggerTime(getServiceName());
    }

    public static long getLastTriggerTime(Context context) {
        return NudgeStore.getInstance(context).getLastTriggerTime(getServiceName());
    }

    private final static String ACTION_TRIGGER_NEXT = "ACTION_TRIGGER_NEXT";

    /**
     * One name serves as the worker thread name and as the NudgeStore key, so trigger times
     * written and read here always match.
     */
    private static String getServiceName() {
        return NudgeService.class.getCanonicalName();
    }

    public NudgeService() {
        super(getServiceName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (TextUtils.equals(action, ACTION_TRIGGER_NEXT)) {
            triggerNudges();
        }
    }

    private void triggerNudges() {
        if (nudgeClasses.size() > 0) {
            ArrayList<Nudge> nudges = new ArrayList<>();
            for (Class<? extends Nudge> nudgeClass : nudgeClasses) {
                try {
                    // Only classes with a public constructor taking a Context can be built; the
                    // rest are dropped.
                    Constructor<? extends Nudge> constructor = nudgeClass.getConstructor(Context.class);
                    nudges.add(constructor.newInstance(this));
                } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                    // Nudges that cannot be constructed are skipped
                }
            }

            Collections.sort(nudges, priorityComparator);
            long now = System.currentTimeMillis();
            // alive is set only for nudges that are alive but did not fire; e.g. one dead and one
            // alive but inactive nudge gives alive true and a reschedule.
            boolean alive = false;
            boolean triggered = false;
            for (Nudge nudge : nudges) {
                if (!nudge.isAlive()) {
                    continue;
                }

                if (nudge.isActive(now) && nudge.trigger()) {
                    NudgeStore.getInstance(this).recordTrigger(getServiceName());
                    triggered = true;
                    // Stopping here keeps it to one nudge per trigger.
                    break;
                }

                alive = true;
            }

            if (!triggered && alive) {
                // No nudge was triggered but one is still alive, so it gets another chance
                scheduleAlarm(this);
            }
        }
    }
}
