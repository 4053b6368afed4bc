package com.miritec.android.models.gson;

import android.content.Context;

/** Reminders a user has created, counted per user id in the app's reminder preferences. */
public class ReminderData {

    public static boolean hasCreatedReminders(Context context, String userId) {
        return userId != null && context.getSharedPreferences("reminders", Context.MODE_PRIVATE).getInt(userId, 0) > 0;
    }
}
