/*
 * Runs as a queue task. It reads a location and optional extras from the request, turns them into
 * form parameters and sends them with a PUT through Volley. It then blocks for up to thirty
 * seconds waiting for the answer. The RequestFuture is both the success listener and the error
 * listener, so failures and timeouts both end in one catch and are only logged.
 */
package com.miritec.android.location;

import android.location.Location;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.utils.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends one location to the program's server, with its mode and extras, authorised by the
 * request's auth string.
 */
public class PutLocationTask extends TaskQueueService.Task {

	private final RequestQueue requestQueue;

	public PutLocationTask(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	@Override
	public void run(ServiceRequest request) {
		Location location = request.getParcelable("com.miritec.android.location.PARAM_SENDLOC");
		// With no location there is nothing to send, and the task ends silently.
		if (location == null) {
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		Bundle extras = request.getParcelable("com.miritec.android.location.PARAM_EXTRAS");
		if (extras != null) {
			// Extras go in first, so the fixed keys below overwrite any extra with the same name.
			// For example, an extra "lat" is replaced by the location's latitude.
			for (String key : extras.keySet()) {
				params.put(key, String.valueOf(extras.get(key)));
			}
		}
		params.put("lat", String.valueOf(location.getLatitude()));
		params.put("lon", String.valueOf(location.getLongitude()));
		params.put("accuracy", String.valueOf(location.getAccuracy()));
		// Milliseconds are cut to whole seconds: 5999 becomes 5.
		params.put("timestamp", String.valueOf(location.getTime() / 1000));
		// String.valueOf turns a missing mode into the text "null" rather than dropping the key.
		params.put("lmode", String.valueOf(request.getString("com.miritec.android.location.PARAM_LMODE")));
		final String auth = request.getString("com.miritec.android.location.PARAM_AUTH_STR");

		RequestFuture<String> future = RequestFuture.newFuture();
		requestQueue.add(new StringRequest(Request.Method.PUT, "https://" + URLs.HOST + "/api/mobile/putLocation", future, future) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				if (auth != null) {
					headers.put("Authorization", auth);
				}
				return headers;
			}
		});
		try {
			// Blocks this worker thread; the timeout limits how long one request can hold up the
			// queue.
			future.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.e("TQS", "Put location failed", e);
		}
	}
}
