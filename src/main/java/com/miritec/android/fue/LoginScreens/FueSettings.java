package com.miritec.android.fue.LoginScreens;

/**
 * Whether the first-use intro is the one shown after logging out; the onboarding intro is the
 * other choice.
 */
public class FueSettings {
    private static boolean fueEnabled = true;

    public static boolean isFueEnabled() {
        return fueEnabled;
    }
}
