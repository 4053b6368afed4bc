package com.miritec.utils360.error_handling;

import com.miritec.android.utils.log.Log;

/**
 * Conditions the code expects; a broken one is logged with where it happened.
 */
public class Assertions {

    private static final String LOG_TAG = "Assertions";

    public static void assertFalse(boolean condition) {
        if (condition) {
            fail();
        }
    }

    public static void fail() {
        Log.e(LOG_TAG, "Assertion failed", new AssertionError());
    }
}
