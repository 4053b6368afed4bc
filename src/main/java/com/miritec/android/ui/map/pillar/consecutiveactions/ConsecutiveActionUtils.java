package com.miritec.android.ui.map.pillar.consecutiveactions;

import android.content.Context;

/**
 * Records which of the consecutive first-use actions the user has completed.
 */
public class ConsecutiveActionUtils {
    private static final String PREFS = "consecutive_actions";

    public static void completeInviteeAvatarStep(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("invitee_avatar", true).commit();
    }
}
