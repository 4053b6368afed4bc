package com.miritec.android.swrve;

import android.content.Context;
import android.content.res.Configuration;

import com.fsp.android.h.R;

import java.util.Locale;

/**
 * Texts of the marketing screens by language and key, from the string resources of that
 * language (the default ones where it has none).
 */
public class SwrveStrings {

    public enum Key {
        BlockedUntilInviteHeader(R.string.swrve_blocked_until_invite_header),
        BlockedUntilInviteBody(R.string.swrve_blocked_until_invite_body),
        BlockedUntilInviteButton(R.string.swrve_blocked_until_invite_button);

        final int resId;

        Key(int resId) {
            this.resId = resId;
        }
    }

    public static String getString(Context context, String language, Key key) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config).getString(key.resId);
    }
}
