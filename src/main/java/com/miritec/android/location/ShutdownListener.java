package com.miritec.android.location;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.miritec.android.utils.log.Log;

/**
 * Picks, when a service shuts down, every request still in the shared queue: none of them
 * should answer to a service that is gone.
 */
public class ShutdownListener implements RequestQueue.RequestFilter {

	private final String serviceName;

	public ShutdownListener(Context service) {
		serviceName = service.getClass().getSimpleName();
	}

	public boolean apply(Request<?> request) {
		Log.v("TQS", serviceName + " shut down, cancelling " + request.getUrl());
		return true;
	}
}
