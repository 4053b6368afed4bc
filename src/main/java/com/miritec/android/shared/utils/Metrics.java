package com.miritec.android.shared.utils;

import com.flurry.android.FlurryAgent;

/**
 * Analytics events of the later screens, sent as the program's Flurry events. The program's
 * events carry no parameters, so the key/value pairs are not sent.
 */
public class Metrics {

    public static void logEvent(String event, String... keysAndValues) {
        FlurryAgent.onEvent(event);
    }
}
