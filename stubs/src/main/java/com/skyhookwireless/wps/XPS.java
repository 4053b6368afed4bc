// Stand-in for the Skyhook XPS location SDK (a device location service, not served): answers with the device's own last known fix.
package com.skyhookwireless.wps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Callbacks run on the main looper, as posted tasks. */
public class XPS {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable lookup;
	private WPSPeriodicLocationCallback lookupCallback;

	public XPS(Context context) {
		this.context = context;
	}

	/** Registration always succeeds: handleSuccess, then done. */
	public void registerUser(WPSAuthentication authentication, WPSAuthentication newUser, final RegistrationCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.handleSuccess();
				callback.done();
			}
		});
	}

	/**
	 * Every period seconds, hands the latest fix to handleWPSPeriodicLocation, or an error to handleError when the device
	 * has none, for as long as the callback answers WPS_CONTINUE; then done. Replaces a lookup still running.
	 */
	public void getXPSLocation(WPSAuthentication authentication, final int period, int desiredXpsAccuracy,
			final WPSPeriodicLocationCallback callback) {
		abort();
		lookupCallback = callback;
		lookup = new Runnable() {
			public void run() {
				WPSLocation fix = lastFix();
				WPSContinuation next = fix != null ? callback.handleWPSPeriodicLocation(fix)
						: callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
				if (lookup != this)
					return;
				if (next == WPSContinuation.WPS_CONTINUE)
					handler.postDelayed(this, Math.max(1, period) * 1000L);
				else
					abort();
			}
		};
		handler.post(lookup);
	}

	/** Ends the running lookup, if any, which then reports done. */
	public void abort() {
		if (lookup != null) {
			handler.removeCallbacks(lookup);
			lookup = null;
			lookupCallback.done();
		}
	}

	/** The newest last known fix of any provider, its accuracy as HPE; null when there is none. */
	private WPSLocation lastFix() {
		android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location best = null;
		for (String provider : lm.getAllProviders()) {
			android.location.Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best == null ? null : new WPSLocation(best.getLatitude(), best.getLongitude(), best.getAccuracy());
	}
}
