package com.miritec.android.utils;

import com.miritec.android.utils.log.Log;

/**
 * Debug trace of the later versions: hands on to the program's Log.
 */
public class DebugLog {

	public static void debug(String tag, String msg) {
		Log.v(tag, msg);
	}
}
