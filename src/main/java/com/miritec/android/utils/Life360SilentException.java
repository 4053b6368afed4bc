package com.miritec.android.utils;

import com.miritec.android.utils.log.Log;

/**
 * Reports a failure that is then passed over: it goes to the program's log.
 */
public class Life360SilentException {

	public static void report(Throwable cause) {
		Log.e("Life360SilentException", "Reported: " + cause, cause);
	}
}
