package com.miritec.android.utils;

import com.miritec.android.utils.log.Log;

/**
 * The later versions' log calls: they hand on to the program's Log.
 */
public class AppLog {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
