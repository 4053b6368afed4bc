package com.miritec.android.utils.log;

/**
 * The program's log: hands on to android.util.Log. The boolean form marks a message that is always
 * worth writing, even where verbose logging is filtered out.
 */
public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, msg, tr);
	}

	public static void v(String tag, String msg, boolean important) {
		if (important) {
			android.util.Log.i(tag, msg);
		} else {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
