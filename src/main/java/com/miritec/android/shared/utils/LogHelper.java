package com.miritec.android.shared.utils;

import com.miritec.android.utils.log.Log;

/**
 * Debug messages of the later screens, through the program's Log.
 */
public class LogHelper {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
