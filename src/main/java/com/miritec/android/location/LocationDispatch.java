package com.miritec.android.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.log.Log;

/**
 * Joins the later location alarm to the program's own background update.
 */
public class LocationDispatch {

	/**
	 * Starts the service in the background update state, as the program's background update
	 * alarm (Utils.startBackgroundUpdateAlarm) does.
	 */
	public static void dispatchAlarm(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, Life360Service.getServiceClass(context));
		intent.putExtra("state", Life360Service.STATE_BACKGROUND);
		context.startService(intent);
	}

	public static void logLocation(Location location, String tag, String msg) {
		if (location == null) {
			Log.v(tag, msg + ": no location");
		} else {
			Log.v(tag, String.format("%s: %.6f, %.6f, accuracy %.0f m, %s at %d", msg, location.getLatitude(),
					location.getLongitude(), location.getAccuracy(), location.getProvider(), location.getTime()));
		}
	}
}
